package com.veldazo.sdk.interaction.onboarding.model.data

import com.google.gson.annotations.SerializedName

/** The labels of the onboarding player in the chosen language. */
class LocalizedContents(
    @SerializedName("NEXT") val nEXT: String? = null,
    @SerializedName("START") val sTART: String? = null,
    @SerializedName("GO_TO_DASHBOARD") val gO_TO_DASHBOARD: String? = null,
    @SerializedName("KEEP_LEARNING") val kEEP_LEARNING: String? = null,
    val METHOD: Method = Method()
) {
    class Method(
        val QUESTION_ONE: QuestionOne = QuestionOne(),
        val QUESTION_TWO: QuestionTwo = QuestionTwo(),
        val QUESTION_THREE: QuestionTwo = QuestionTwo()
    )

    class QuestionOne(
        val ANSWER_A: Answer? = null,
        val ANSWER_B: Answer? = null,
        val ANSWER_C: Answer? = null,
        val ANSWER_D: Answer? = null
    )

    class QuestionTwo(val ANSWER_A: Answer? = null, val ANSWER_B: Answer? = null)

    class Answer(val VALUE: String?, val FEEDBACK: String, val ISCORRECT: Boolean?)
}
