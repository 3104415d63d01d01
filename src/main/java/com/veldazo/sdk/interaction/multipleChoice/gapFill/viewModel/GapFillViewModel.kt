/*
 * Holds the gap-fill state for GapFillActivity: it wraps the parsed JSON in a GapFillModel, tracks
 * the question on screen through a step index, and derives the checking mode from the
 * configuration. The fragment asks it whether an option has feedback, shows that feedback, writes
 * the chosen option into the sentence and switches buttons, each going out through Callback.
 * nextStep records the current answer and then either advances and asks for the next question or
 * works out the percentage and reports the result.
 */
package com.veldazo.sdk.interaction.multipleChoice.gapFill.viewModel

import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.multipleChoice.gapFill.model.GapFillJson
import com.veldazo.sdk.interaction.multipleChoice.gapFill.model.GapFillModel
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.roundToInt

/** State of the gap-fill screen: the current question, its checking mode and feedback. */
class GapFillViewModel(json: GapFillJson, config: ConfigurationJson, private val callback: Callback) {

    enum class InteractionType { INSTANT, INSTANT_RETRY, DELAYED, DELAYED_NO_FEEDBACK }

    interface Callback {
        fun loadQuestion()
        fun isShowNextButton(isShow: Boolean)
        fun isShowCheckButton(isShow: Boolean)
        fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?, type: FeedbackFragment.Type)
        fun result(isResult: Boolean, percentage: String?)
    }

    val model = GapFillModel(json, config)
    private var stepIndex = 0
    /**
     * Reads contentList at stepIndex, so it must not be used when isEmpty is true.
     */
    val content: GapFillModel.Content get() = model.contentList[stepIndex]
    val isEmpty: Boolean get() = model.contentList.isEmpty()

    // Multiple-choice settings: delayed feedback reveals only when paginated; retry lets a wrong
    // option be followed by another try.
    val interactionType: InteractionType = when {
        // Delayed feedback takes precedence over retry: with both set, the mode is DELAYED or
        // DELAYED_NO_FEEDBACK.
        config.mcqPage?.delayedFeedback == true ->
            if (config.pagination?.showPagination == true) InteractionType.DELAYED else InteractionType.DELAYED_NO_FEEDBACK
        config.mcqPage?.mcqRetry == true -> InteractionType.INSTANT_RETRY
        else -> InteractionType.INSTANT
    }

    val instruction get() = model.instruction
    val instructionMedia get() = model.instructionMedia
    val description get() = model.description
    val descriptionMedia get() = model.descriptionMedia
    val subtype get() = model.subType
    /**
     * For example, the second of five questions gives "2/5", while a single question gives an
     * empty string.
     */
    val pagination get() = if (model.contentList.size > 1) "${stepIndex + 1}/${model.contentList.size}" else ""

    /** The option has feedback of its own. */
    fun isFeedbackShow(selectedPosition: Int): Boolean =
        !content.answerWord?.list?.getOrNull(selectedPosition)?.feedback.isNullOrBlank()

    /** The option's own feedback, or the common feedback after a wrong choice. */
    fun showFeedback(selectedPosition: Int) {
        // A position outside the option list shows nothing.
        val option = content.answerWord?.list?.getOrNull(selectedPosition) ?: return
        val type = if (option.isCorrect == true) FeedbackFragment.Type.CORRECT else FeedbackFragment.Type.WRONG
        val feedback = option.feedback
        // A correct option without feedback of its own shows nothing; a wrong one, or one whose
        // isCorrect is null, falls back to the common feedback when that is not blank.
        if (!feedback.isNullOrBlank()) {
            callback.showFeedback(feedback, option.feedbackMedia, type)
        } else if (option.isCorrect != true && content.commonFeedback.isNotBlank()) {
            callback.showFeedback(content.commonFeedback, content.commonFeedbackMedia, FeedbackFragment.Type.COMMON)
        }
    }

    /** Puts the chosen option into the sentence shown after the reveal. */
    fun instantRelieveAnswer(selectedPosition: Int) {
        val word = content.answerWord ?: return
        val option = word.list?.getOrNull(selectedPosition)?.option ?: return
        // Every occurrence of that literal marker is replaced with the option's text; nothing
        // changes when the text is null or has no marker.
        word.text = word.text?.replace("[answer]0[/answer]", option)
    }

    fun showNextButton() {
        callback.isShowCheckButton(false)
        callback.isShowNextButton(true)
    }

    fun showCheckButton() {
        callback.isShowCheckButton(true)
    }

    fun nextStep() {
        // Copies answerCorrect into answer for the current question; the count below reads
        // answerCorrect on every question.
        content.answer = content.answerCorrect
        model.totalQuestionCorrect = model.contentList.count { it.answerCorrect }
        if (stepIndex < model.contentList.size - 1) {
            stepIndex++
            callback.loadQuestion()
        } else {
            val percentage = if (model.contentList.isEmpty()) 0
            else (model.totalQuestionCorrect * 100f / model.contentList.size).roundToInt()
            model.resultPercentage = percentage
            // The percentage is stored on the model either way but passed on only for scorable
            // interactions.
            callback.result(model.isResult, if (model.isScorable) percentage.toString() else null)
        }
    }
}
