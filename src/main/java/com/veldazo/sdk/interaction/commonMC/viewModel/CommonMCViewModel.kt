/*
 * Drives the page order of one content in the multiple-choice family. It owns the CommonMCModel,
 * keeps the question index and two pending flags, and nextPage decides the next page from them. On
 * each forward step the activity calls nextPage, reads page and currentQuestion, then asks one of
 * the model-data builders for that page's fragment arguments. wronglyAnswered and retry only
 * change state that the next nextPage call acts on. The score is computed when the index runs past
 * the last question, and getResultType maps it, together with the do-over, retry and scorable
 * flags, to a result page type.
 */
package com.veldazo.sdk.interaction.commonMC.viewModel

import android.os.Parcel
import android.os.Parcelable
import com.veldazo.sdk.interaction.commonMC.json.CommonMCJson
import com.veldazo.sdk.interaction.commonMC.json.ReadForMeaningJson
import com.veldazo.sdk.interaction.commonMC.json.TextResponseJson
import com.veldazo.sdk.interaction.commonMC.json.WatchForLanguageJson
import com.veldazo.sdk.interaction.commonMC.json.WatchForMeaningJson
import com.veldazo.sdk.interaction.commonMC.model.CommonMCModel
import com.veldazo.sdk.interaction.commonMC.view.fragment.mc.MultipleChoiceFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.result.ResultFragment
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.io.Serializable

/**
 * Turns one multiple-choice content into its page sequence: an intro page (passage to read,
 * presentation to watch, or the text-response page), the questions, a remediation page after a
 * wrong answer that has remediation content, and the result page.
 */
class CommonMCViewModel(json: CommonMCJson, config: ConfigurationJson) {

    /**
     * Chosen once from the runtime class of the content; any other CommonMCJson counts as plain
     * multiple choice.
     */
    enum class Kind { MULTIPLE_CHOICE, READ_FOR_MEANING, TEXT_RESPONSE, WATCH_FOR_LANGUAGE, WATCH_FOR_MEANING }

    enum class Page { READ, WATCH, TEXT_RESPONSE, QUESTION, LANGUAGE, NEXT_TEXT_RESPONSE_QUESTION, REMEDIATION, RESULT, FINISHED }

    val model = CommonMCModel(json, config)

    val kind: Kind = when (json) {
        is ReadForMeaningJson -> Kind.READ_FOR_MEANING
        is TextResponseJson -> Kind.TEXT_RESPONSE
        is WatchForLanguageJson -> Kind.WATCH_FOR_LANGUAGE
        is WatchForMeaningJson -> Kind.WATCH_FOR_MEANING
        else -> Kind.MULTIPLE_CHOICE
    }

    /**
     * Starts at -1 so the first question page brings it to 0; intro and remediation pages leave it
     * where it is.
     */
    var questionIndex = -1
        private set
    private var isIntroShown = false
    private var remediationQuestion: CommonMCModel.Question? = null
    /**
     * Stays FINISHED only until the first nextPage call, which the activity makes before showing
     * anything.
     */
    var page: Page = Page.FINISHED
        private set

    val currentQuestion: CommonMCModel.Question?
        get() = model.questions.getOrNull(questionIndex)

    /** Moves to the next page and returns it. */
    fun nextPage(): Page {
        // Order matters: a pending remediation comes first; the intro page comes at most once per
        // round and only for the read- and watch-for-meaning kinds; everything else is the next
        // question or the end.
        page = when {
            remediationQuestion != null -> Page.REMEDIATION
            !isIntroShown && kind == Kind.READ_FOR_MEANING -> Page.READ
            !isIntroShown && kind == Kind.WATCH_FOR_MEANING -> Page.WATCH
            else -> nextQuestionPage()
        }
        // Set after any page, so the intro is skipped once anything has been shown; only retry
        // clears it.
        isIntroShown = true
        // Each remediation is shown once; the following call moves on to the question after the
        // remediated one, because the index did not move for it.
        if (page == Page.REMEDIATION) remediationQuestion = null
        return page
    }

    private fun nextQuestionPage(): Page {
        questionIndex++
        if (questionIndex >= model.questions.size) {
            // Past the end: with 3 questions, the fourth question step brings the index to 3, the
            // score is taken, and the result page follows, or FINISHED when the content turns
            // results off.
            model.calculateResult()
            return if (model.isResult) Page.RESULT else Page.FINISHED
        }
        return when (kind) {
            Kind.WATCH_FOR_LANGUAGE -> Page.LANGUAGE
            // Only the first text-response question opens a new page; later ones are shown inside
            // it.
            Kind.TEXT_RESPONSE -> if (questionIndex == 0) Page.TEXT_RESPONSE else Page.NEXT_TEXT_RESPONSE_QUESTION
            else -> Page.QUESTION
        }
    }

    /**
     * A wrong first answer leads to a remediation page before the next question, when the question
     * has one. Text-response questions stay inside their page and have none.
     */
    fun wronglyAnswered() {
        if (kind == Kind.TEXT_RESPONSE) return
        currentQuestion?.let {
            // Either text or media is enough; a question with neither goes straight on to the next
            // one, and repeated calls for the same question change nothing.
            if (it.remediation.isNotEmpty() || !it.remediationMedia.isNullOrEmpty()) remediationQuestion = it
        }
    }

    /** Retry from the result page: the answers are cleared and the pages start again. */
    fun retry() {
        // Marks the second round, which sends getResultType to its after-retry branches; page
        // keeps its old value until the next nextPage call.
        model.isAfterRetryDoOver = true
        model.resetAnswers()
        questionIndex = -1
        isIntroShown = false
        remediationQuestion = null
    }

    /**
     * Example: the second of five questions gives "2/5"; during the intro or after the last
     * question the index is out of range and the text is empty.
     */
    val pagination: String
        get() = if (model.isPaginatedFeedback && questionIndex in model.questions.indices)
            "${questionIndex + 1}/${model.questions.size}" else ""

    /** The feedback type the configuration and content ask for. */
    val feedbackType: MultipleChoiceFragment.Type
        get() = when {
            // The first matching flag wins: a do-over with pagination on still gets
            // INSTANT_NO_FEEDBACK, and delayed feedback applies only when do-over, pagination and
            // retry are all off.
            model.isDoOver -> MultipleChoiceFragment.Type.INSTANT_NO_FEEDBACK
            model.isPaginatedFeedback -> MultipleChoiceFragment.Type.PAGINATED_FEEDBACK
            model.isRetry -> MultipleChoiceFragment.Type.INSTANT_RETRY
            model.isDelayedFeedback -> MultipleChoiceFragment.Type.DELAYED
            else -> MultipleChoiceFragment.Type.INSTANT
        }

    /** Answer-specific feedback is shown unless the content is a do-over. */
    val isAnswerSpecificFeedback: Boolean
        get() = !model.isDoOver

    /** Instruction and description go to the first page: the intro page when there is one. */
    private val showTextsOnQuestion: Boolean
        get() = kind == Kind.MULTIPLE_CHOICE || kind == Kind.WATCH_FOR_LANGUAGE

    fun mcModelData(): McModelData {
        val question = currentQuestion!!
        // Instruction and description appear only on the first question, and only for kinds
        // without an intro page; read- and watch-for-meaning questions never carry them, while the
        // example shows on every question.
        val texts = showTextsOnQuestion && questionIndex == 0
        // The remediation slots stay empty, because remediation gets its own page from
        // remediationModelData.
        return McModelData(
            feedbackType, model.subType, model.title,
            if (texts) model.instruction else "", if (texts) model.instructionMedia else null,
            if (texts) model.description else "", if (texts) model.descriptionMedia else null,
            model.example, model.exampleMedia, "", null, pagination,
            isAnswerSpecificFeedback, question
        )
    }

    fun languageModelData(): LanguageModelData {
        // Watch-for-language has no intro page, so its first question carries the description and
        // the instruction.
        val texts = questionIndex == 0
        return LanguageModelData(
            currentQuestion!!, model.subType, isAnswerSpecificFeedback,
            if (texts) model.description else "", if (texts) model.descriptionMedia else null,
            if (texts) model.instruction else "", if (texts) model.instructionMedia else null
        )
    }

    /**
     * The read and watch intro pages get every text and medium of the content, in the same field
     * order.
     */
    fun readModelData() = ReadModelData(
        model.presentation, model.presentationMedia, model.example, model.exampleMedia,
        model.description, model.descriptionMedia, model.instruction, model.instructionMedia
    )

    fun watchModelData() = WatchModelData(
        model.presentation, model.presentationMedia, model.example, model.exampleMedia,
        model.description, model.descriptionMedia, model.instruction, model.instructionMedia
    )

    /**
     * Only the remediation text and media are filled; the other texts are empty and their media
     * null.
     */
    fun remediationModelData(question: CommonMCModel.Question) = RemediationModelData(
        question.remediation, question.remediationMedia, "", null, "", null, "", null
    )

    /**
     * currentQuestion is still the wrongly answered question here, since nextPage does not move
     * the index for a remediation page; the !! throws if the index is out of range.
     */
    fun remediationModelData() = remediationModelData(currentQuestion!!)

    /**
     * The text-response page gets every flag and text, plus reference, passage and text-reference
     * fields read straight from the content; question is null when the index is out of range.
     */
    fun modelData() = ModelData(
        presentation = model.presentation,
        presentationMedia = model.presentationMedia,
        textReference = model.json.textReference,
        textReferenceMedia = model.json.textReferenceMedia,
        subType = model.subType,
        instruction = model.instruction,
        instructionMedia = model.instructionMedia,
        descriptionText = model.description,
        descriptionMedia = model.descriptionMedia,
        reference = model.json.reference,
        referenceMedia = model.json.referenceMedia,
        passage = model.json.passage,
        question = currentQuestion,
        doOver = model.isDoOver,
        isPaginatedFeedback = model.isPaginatedFeedback,
        isRetry = model.isRetry,
        isDelayedFeedback = model.isDelayedFeedback,
        isAnswerSpecificFeedback = isAnswerSpecificFeedback
    )

    /** The result page type, by the same rules as the drag-and-drop interactions. */
    fun getResultType(
        isDoOver: Boolean = model.isDoOver,
        isAfterRetryDoOver: Boolean = model.isAfterRetryDoOver,
        isScorable: Boolean = model.isScorable(),
        resultPercentage: Int = model.resultPercentage,
        retryPercentage: Int = model.retryPercentage
    ): ResultFragment.Type {
        // The parameters default to the model's values, so a call with no arguments uses the
        // current state. Example with retryPercentage 70 on a scorable do-over, first round: 100
        // gives NO_RETRY_DO_OVER, 80 gives OPTIONAL_RETRY_DO_OVER and 50 gives
        // COMPULSORY_RETRY_DO_OVER; after a retry, 80 gives AFTER_DO_OVER and 50 gives
        // AFTER_DO_OVER_LOW. With a retryPercentage of 0, every computed score meets the bar.
        return if (isDoOver) {
            if (!isAfterRetryDoOver) {
                if (resultPercentage >= retryPercentage) {
                    if (resultPercentage == 100) {
                        if (isScorable) ResultFragment.Type.NO_RETRY_DO_OVER else ResultFragment.Type.ONLY_NEXT
                    } else {
                        if (isScorable) ResultFragment.Type.OPTIONAL_RETRY_DO_OVER else ResultFragment.Type.ONLY_NEXT_RETRY
                    }
                } else {
                    if (isScorable) ResultFragment.Type.COMPULSORY_RETRY_DO_OVER else ResultFragment.Type.ONLY_RETRY
                }
            } else if (isScorable) {
                if (resultPercentage >= retryPercentage) ResultFragment.Type.AFTER_DO_OVER
                else ResultFragment.Type.AFTER_DO_OVER_LOW
            } else ResultFragment.Type.ONLY_NEXT
        } else {
            // Without a do-over there is no retry type: scorable content shows its percentage, and
            // other content shows only Next.
            if (isScorable) ResultFragment.Type.ONLY_NEXT_PERCENTAGE else ResultFragment.Type.ONLY_NEXT
        }
    }

    /**
     * Arguments of a multiple-choice question page, built by mcModelData; texts left off the page
     * arrive as empty strings with null media.
     */
    data class McModelData(
        val type: MultipleChoiceFragment.Type,
        val subType: String,
        val title: String,
        val instruction: String,
        val instructionMedia: ArrayList<CustomMediaViewData>?,
        val descriptionText: String,
        val descriptionMedia: ArrayList<CustomMediaViewData>?,
        val exampleText: String,
        val exampleMedia: ArrayList<CustomMediaViewData>?,
        val remediationText: String,
        val remediationMedia: ArrayList<CustomMediaViewData>?,
        val pagination: String,
        val isFeedback: Boolean,
        val question: CommonMCModel.Question
    )

    /**
     * Arguments of a watch-for-language question page, built by languageModelData.
     */
    data class LanguageModelData(
        val question: CommonMCModel.Question,
        val subType: String?,
        val isFeedback: Boolean,
        val descriptionText: String?,
        val descriptionMedia: ArrayList<CustomMediaViewData>?,
        val instruction: String?,
        val instructionMedia: ArrayList<CustomMediaViewData>?
    )

    data class ReadModelData(
        val presentation: String?,
        val presentationMedia: ArrayList<CustomMediaViewData>?,
        val example: String?,
        val exampleMedia: ArrayList<CustomMediaViewData>?,
        val description: String?,
        val descriptionMedia: ArrayList<CustomMediaViewData>?,
        val instruction: String?,
        val instructionMedia: ArrayList<CustomMediaViewData>?
    )

    data class WatchModelData(
        val presentation: String?,
        val presentationMedia: ArrayList<CustomMediaViewData>?,
        val example: String?,
        val exampleMedia: ArrayList<CustomMediaViewData>?,
        val description: String?,
        val descriptionMedia: ArrayList<CustomMediaViewData>?,
        val instruction: String?,
        val instructionMedia: ArrayList<CustomMediaViewData>?
    )

    /**
     * Same shape as the intro data, but remediationModelData fills only the first pair.
     */
    data class RemediationModelData(
        val remediation: String?,
        val remediationMedia: ArrayList<CustomMediaViewData>?,
        val exampleText: String?,
        val exampleMedia: ArrayList<CustomMediaViewData>?,
        val descriptionText: String?,
        val descriptionMedia: ArrayList<CustomMediaViewData>?,
        val instruction: String?,
        val instructionMedia: ArrayList<CustomMediaViewData>?
    )

    /** Everything the text-response page shows; a fragment argument. */
    data class ModelData(
        val presentation: String?,
        val presentationMedia: ArrayList<CustomMediaViewData>?,
        val textReference: String?,
        val textReferenceMedia: ArrayList<CustomMediaViewData>?,
        val subType: String?,
        val instruction: String?,
        val instructionMedia: ArrayList<CustomMediaViewData>?,
        val descriptionText: String?,
        val descriptionMedia: ArrayList<CustomMediaViewData>?,
        val reference: String?,
        val referenceMedia: ArrayList<CustomMediaViewData>?,
        val passage: String?,
        val question: CommonMCModel.Question?,
        val doOver: Boolean?,
        val isPaginatedFeedback: Boolean?,
        val isRetry: Boolean?,
        val isDelayedFeedback: Boolean?,
        val isAnswerSpecificFeedback: Boolean?
    ) : Parcelable, Serializable {
        override fun describeContents() = 0

        // The whole object goes into the parcel as one Serializable, so everything it holds must
        // be serializable for the write to succeed.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(this)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ModelData> {
                // Reads back the single Serializable that writeToParcel wrote and casts it, so the
                // two must stay in step.
                override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as ModelData
                override fun newArray(size: Int) = arrayOfNulls<ModelData>(size)
            }
        }
    }
}
