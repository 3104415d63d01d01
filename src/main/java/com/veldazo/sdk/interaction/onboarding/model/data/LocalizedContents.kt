/*
 * Gson model of the onboarding player's labels and its method questions; the four button labels
 * map from upper-case JSON keys, while the nested question classes use their field names as keys.
 */
package com.veldazo.sdk.interaction.onboarding.model.data

import com.google.gson.annotations.SerializedName

/** The labels of the onboarding player in the chosen language. */
class LocalizedContents(
    @SerializedName("NEXT") val next: String? = null,
    @SerializedName("START") val start: String? = null,
    @SerializedName("GO_TO_DASHBOARD") val goToDashboard: String? = null,
    @SerializedName("KEEP_LEARNING") val keepLearning: String? = null,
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

    /**
     * Also used for QUESTION_THREE, so that question has two answers as well.
     */
    class QuestionTwo(val ANSWER_A: Answer? = null, val ANSWER_B: Answer? = null)

    class Answer(val VALUE: String?, val FEEDBACK: String, val ISCORRECT: Boolean?)
}
