package com.veldazo.sdk.interaction.ordering.orderingWord.viewModel

import com.veldazo.sdk.interaction.ordering.orderingWord.model.OrderingWordJson
import com.veldazo.sdk.interaction.ordering.orderingWord.model.OrderingWordModel
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.roundToInt

/**
 * State of the ordering-word screen, shared by the activity, its fragment and the sentence view.
 * One question is shown at a time; next() moves on and finally reports the result.
 */
class OrderingWordViewModel(json: OrderingWordJson, config: ConfigurationJson, private val callback: Callback) {

    enum class Type { INSTANT_RETRY, DELAYED, DELAYED_NO_REVEAL }

    interface Callback {
        fun loadQuestion()
        fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?)
        fun result(isResult: Boolean, percentage: String?)
    }

    val model = OrderingWordModel(json, config)
    private var stepIndex = 0

    val content: OrderingWordModel.Content get() = model.contentList[stepIndex]
    val isEmpty: Boolean get() = model.contentList.isEmpty()

    // Delayed feedback reveals the answers only when feedback is paginated.
    val interactionType: Type = when {
        !model.isDelayedFeedback -> Type.INSTANT_RETRY
        model.isPaginationFeedback -> Type.DELAYED
        else -> Type.DELAYED_NO_REVEAL
    }

    var optionSelectedPosition = -1
    var answerSelectedPosition = -1
    var longPressedPosition = -1
    var isLongPressed = false
    var revealAnswerIcon = false
    var revealAnswerText = false
    var disableClickAction = false
    val isDisableClickAction get() = disableClickAction

    val title get() = model.title
    val contentId get() = model.contentId
    val subType get() = model.subType
    val instruction get() = model.instruction
    val instructionMedia get() = model.instructionMedia
    val description get() = model.description
    val descriptionMedia get() = model.descriptionMedia
    val pagination get() = if (model.contentList.size > 1) "${stepIndex + 1}/${model.contentList.size}" else ""

    /** Instant: every gap answered right; delayed: every gap holds an option. */
    val isAllOptionSelected: Boolean
        get() = content.answers.all { if (interactionType == Type.INSTANT_RETRY) it.isAnswered else it.selectedPosition != -1 }

    /** Instant: a wrong try was made on this question; delayed: a gap holds a wrong option. */
    @get:JvmName("getAnyAnswerWrong")
    val isAnyAnswerWrong: Boolean
        get() = if (interactionType == Type.INSTANT_RETRY) content.answer == false
        else content.answers.any { !checkCorrectAnswer(it.index, it.selectedPosition) }

    fun isAnyAnswerWrong(): Boolean = isAnyAnswerWrong

    /** The option fits the gap when its word equals the gap's word, so equal words are interchangeable. */
    fun checkCorrectAnswer(gapIndex: Int, optionIndex: Int): Boolean {
        val answers = content.answers
        if (gapIndex !in answers.indices || optionIndex !in answers.indices) return false
        return answers[gapIndex].text == answers[optionIndex].text
    }

    fun showFeedback() {
        if (content.commonFeedback.isNotEmpty()) callback.showFeedback(content.commonFeedback, content.commonFeedbackMedia)
    }

    fun next() {
        model.totalQuestionCorrect = model.contentList.count { it.answer == true }
        if (stepIndex < model.contentList.size - 1) {
            stepIndex++
            optionSelectedPosition = -1
            answerSelectedPosition = -1
            longPressedPosition = -1
            isLongPressed = false
            revealAnswerIcon = false
            revealAnswerText = false
            disableClickAction = false
            callback.loadQuestion()
        } else {
            val percentage = if (model.contentList.isEmpty()) 0
            else (model.totalQuestionCorrect * 100f / model.contentList.size).roundToInt()
            model.resultPercentage = percentage
            callback.result(model.isResult, if (model.isScorable) percentage.toString() else null)
        }
    }
}
