package com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.viewModel

import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.model.PlaceWordJson
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.model.PlaceWordModel
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.roundToInt

/**
 * State of the place-word screen, shared by the activity, its fragment and the sentence view. One
 * question is shown at a time; the right placement is option 0 in slot 0.
 */
class PlaceWordViewModel(json: PlaceWordJson, config: ConfigurationJson, private val callback: Callback) {

    enum class Type { INSTANT, INSTANT_RETRY, DELAYED, DELAYED_NO_REVEAL }

    interface Callback {
        fun loadQuestion()
        fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?)
        fun result(isResult: Boolean, percentage: String?)
    }

    val model = PlaceWordModel(json, config)
    private var stepIndex = 0

    val content: PlaceWordModel.Content get() = model.contentList[stepIndex]
    val isEmpty: Boolean get() = model.contentList.isEmpty()

    // Delayed feedback reveals only when paginated; a do-over lets a wrong placement be retried.
    val interactionType: Type = when {
        model.isDelayedFeedback -> if (model.isPaginationFeedback) Type.DELAYED else Type.DELAYED_NO_REVEAL
        model.isDoOver -> Type.INSTANT_RETRY
        else -> Type.INSTANT
    }

    var answerSelectedPosition = -1
    var optionSelectedPosition = -1
    var optionDisablePosition = -1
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

    /** The option whose index is [index]; options are shuffled, so this is not a list position. */
    fun getAnswer(index: Int = optionSelectedPosition): PlaceWordModel.PlaceWordCustomWords? =
        content.options.find { it.index == index }

    fun showFeedback() {
        content.commonFeedback?.takeIf { it.isNotBlank() }?.let { callback.showFeedback(it, content.commonFeedbackMedia) }
    }

    fun next() {
        if (content.answer == null) {
            // No reveal happened (delayed without pagination): the placement is scored here.
            content.answer = optionDisablePosition == 0 && answerSelectedPosition == 0
        }
        model.totalQuestionCorrect = model.contentList.count { it.answer == true }
        if (stepIndex < model.contentList.size - 1) {
            stepIndex++
            answerSelectedPosition = -1
            optionSelectedPosition = -1
            optionDisablePosition = -1
            disableClickAction = false
            callback.loadQuestion()
        } else {
            val percentage = if (model.contentList.isEmpty()) 0
            else (model.totalQuestionCorrect * 100f / model.contentList.size).roundToInt()
            model.resultPercentage = percentage
            model.totalQuestions = model.contentList.size
            callback.result(model.isResult, if (model.isScorable) percentage.toString() else null)
        }
    }
}
