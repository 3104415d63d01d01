/*
 * Holds the FillInModel and steps through its paragraphs with stepIndex; content and answerList
 * always refer to the current one. The fragment reports whether every gap holds text, then calls
 * validateAnswers to mark each gap and nextStep to advance or finish. The viewModel keeps the
 * button flags and pushes them, the feedback and the end result through Callback.
 */
package com.veldazo.sdk.interaction.fillIn.viewModel

import com.veldazo.sdk.interaction.fillIn.model.FillInJson
import com.veldazo.sdk.interaction.fillIn.model.FillInModel
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.util.Locale
import kotlin.math.roundToInt

/**
 * State of the fill-in screen: the current paragraph, answer checking and the buttons' state.
 */
class FillInViewModel(json: FillInJson, config: ConfigurationJson, private val callback: Callback) {

    interface Callback {
        fun loadQuestion()
        fun isShowNextButton(isShow: Boolean)
        fun isShowCheckButton(isShow: Boolean)
        fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?)
        fun result(isResult: Boolean, percentage: String?)
    }

    val model = FillInModel(json, config)
    private var stepIndex = 0
    /**
     * Needs a non-empty contentList; the activity checks isEmpty before any paragraph is loaded.
     */
    val content: FillInModel.Content get() = model.contentList[stepIndex]
    val isEmpty: Boolean get() = model.contentList.isEmpty()
    val answerList: List<FillInModel.FillInWord>? get() = content.words

    /**
     * Only two modes here; any delayed configuration counts as DELAYED.
     */
    val interactionType: InteractionType = if (model.isDelayedFeedback) InteractionType.DELAYED else InteractionType.INSTANT

    var showNextButton = false
    var showCheckButton = false

    val instruction get() = model.instruction
    val instructionMedia get() = model.instructionMedia
    val description get() = model.description
    val descriptionMedia get() = model.descriptionMedia
    val subtype get() = model.subType

    /** Check (instant) or Next (delayed) is offered only while every gap holds text. */
    fun answeredAllQuestions(isAnswered: Boolean) {
        // Delayed mode goes straight to Next; instant mode offers Check first.
        if (interactionType == InteractionType.DELAYED) {
            showNextButton = isAnswered
            callback.isShowNextButton(isAnswered)
        } else {
            showCheckButton = isAnswered
            callback.isShowCheckButton(isAnswered)
        }
    }

    /**
     * A gap is right when the typed text matches one of its "^^"-separated answers, comparing
     * only letters and digits and ignoring case ("Don't" matches "dont").
     */
    fun validateAnswers() {
        content.words.forEach { word ->
            val typed = normalise(word.editTextString)
            // An empty typed text never counts as right, even when an accepted answer normalises
            // to empty.
            word.answer = typed.isNotEmpty() && word.answerText.split("^^").any { normalise(it) == typed }
        }
        // The paragraph counts as right only when every gap's isCorrect is true.
        content.answer = content.words.all { it.isCorrect == true }
    }

    /**
     * Strips tags, then all but letters, marks and digits, and lowercases in a fixed locale so the
     * result does not depend on the device language.
     */
    private fun normalise(text: String) = text.replace(Regex("<[^>]*>"), "").replace(Regex("[^\\p{L}\\p{M}\\p{N}]"), "").lowercase(Locale.ENGLISH)

    fun showFeedback() {
        if (content.words.any { it.isCorrect != true } && content.commonFeedback.isNotEmpty()) {
            callback.showFeedback(content.commonFeedback, content.commonFeedbackMedia)
        }
    }

    fun revealAnswer() {
        hideButtons()
    }

    fun hideButtons() {
        showCheckButton = false
        showNextButton = false
        callback.isShowCheckButton(false)
        callback.isShowNextButton(false)
    }

    fun showNextButton() {
        showNextButton = true
        callback.isShowNextButton(true)
    }

    fun nextStep() {
        // Counted across all paragraphs, so gaps from earlier steps stay in the total.
        model.totalQuestionCorrect = model.questionArray.count { it.isCorrect == true }
        if (stepIndex < model.contentList.size - 1) {
            stepIndex++
            showNextButton = false
            showCheckButton = false
            callback.loadQuestion()
        } else {
            // No gaps gives 0; 7 right of 9 gives 77.8, rounded to 78.
            val percentage = if (model.totalQuestions == 0) 0
            else (model.totalQuestionCorrect * 100f / model.totalQuestions).roundToInt()
            model.resultPercentage = percentage
            callback.result(model.isResult, if (model.isScorable) percentage.toString() else null)
        }
    }
}
