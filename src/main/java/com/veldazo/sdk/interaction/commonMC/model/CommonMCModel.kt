package com.veldazo.sdk.interaction.commonMC.model

import android.os.Parcel
import android.os.Parcelable
import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.customView.mcOptions.MCOptionsView
import com.veldazo.sdk.interaction.commonMC.json.CommonMCJson
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.io.Serializable
import kotlin.math.roundToInt

/**
 * Model of the multiple-choice family: the texts and media of the content, one Question per
 * content entry, the feedback flags from the content and the configuration, and the score.
 */
class CommonMCModel(val json: CommonMCJson, val config: ConfigurationJson) : InteractionData() {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val type: String = json.type ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val instructionMedia: ArrayList<CustomMediaViewData>? = json.instructionMedia
    val description: String = json.description ?: ""
    val descriptionMedia: ArrayList<CustomMediaViewData>? = json.descriptionMedia
    val example: String = json.example ?: ""
    val exampleMedia: ArrayList<CustomMediaViewData>? = json.exampleMedia
    val presentation: String = json.presentation ?: ""
    val presentationMedia: ArrayList<CustomMediaViewData>? = json.presentationMedia

    val isDoOver: Boolean = json.doOver ?: false
    val isResult: Boolean = json.result ?: true
    val retryPercentage: Int = json.retryPercentage ?: 0
    val isDelayedFeedback: Boolean = config.mcqPage?.delayedFeedback ?: false
    val isRetry: Boolean = config.mcqPage?.mcqRetry ?: false
    val isPaginatedFeedback: Boolean = config.pagination?.showPagination ?: false
    var isAfterRetryDoOver = false
    var resultPercentage = -1

    val questions: ArrayList<Question> = ArrayList()

    init {
        json.contents?.forEach { content ->
            val question = Question(
                questionText = content.question ?: "",
                questionMedia = content.questionMedia,
                answerOption = content.answers ?: ArrayList(),
                remediation = content.remediation ?: "",
                remediationMedia = content.remediationMedia,
                referenceText = content.referenceText,
                referenceMedia = content.referenceMedia
            )
            question.canDoStatement = content.canDoStatement
            questionArray.add(question)
            questions.add(question)
        }
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        isScorable = json.scorable ?: true
        ActivityFlow.addInteractionData(this)
    }

    /** Scores the first answer of every question: correct answers over all questions, in percent. */
    fun calculateResult(): Int {
        val correct = questions.count { it.isAnsweredCorrectly == true }
        resultPercentage = if (questions.isEmpty()) 0 else (correct * 100f / questions.size).roundToInt()
        return resultPercentage
    }

    /** Clears the answers so a retry starts from the first question again. */
    fun resetAnswers() {
        questions.forEach {
            it.isAnswered = false
            it.isAnsweredCorrectly = null
            it.answer = null
            it.selectedPosition = -1
            it.answerOption.forEach { option -> option.isSelected = false }
        }
    }

    /**
     * One question; its answer (set by the page to whether the first choice was right) is what the
     * activity flow scores. The fragments receive it as a Parcelable argument; in the same process the
     * Bundle hands back this very object, so the answer they record is the one scored here.
     */
    class Question(
        val questionText: String,
        val questionMedia: ArrayList<CustomMediaViewData>?,
        val answerOption: ArrayList<MCOptionsView.AnswerOptions>,
        val remediation: String = "",
        val remediationMedia: ArrayList<CustomMediaViewData>? = null,
        val referenceText: String? = null,
        val referenceMedia: ArrayList<CustomMediaViewData>? = null
    ) : InteractionData.InteractionQuestion(), Parcelable, Serializable {
        var isAnswered: Boolean = false
        var isAnsweredCorrectly: Boolean? = null
        var selectedPosition: Int? = -1

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(this)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Question> {
                override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as Question
                override fun newArray(size: Int) = arrayOfNulls<Question>(size)
            }
        }
    }
}
