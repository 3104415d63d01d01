package com.veldazo.sdk.interaction.dragAndDrop.textAndImage.viewModel

import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.model.TextAndImageJson
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.model.TextAndImageModel
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.roundToInt

/**
 * Matching rules: instant mode checks each placement (a wrong one is taken back, and only a
 * prompt's first try is scored); delayed mode checks all placements on Check, or on Next when
 * answers are not revealed.
 */
class TextAndImageViewModel(json: TextAndImageJson, config: ConfigurationJson) : TextAndImageViewModelDataCallback {

    enum class Type { INSTANT, DELAYED, NO_FEEDBACK }

    val model = TextAndImageModel(json, config)
    val type: Type = when {
        !model.isDelayedFeedback -> Type.INSTANT
        model.isPaginationFeedback -> Type.DELAYED
        else -> Type.NO_FEEDBACK
    }
    var selectedItem = -1
    var isRevealed = false

    override fun getOptionCount() = model.options.size

    override fun getOption(position: Int) = model.options.getOrNull(position)

    private fun option(position: Int) = model.options.find { it.position == position }

    fun isRight(item: TextAndImageModel.Item) = item.selectedOption == item.index

    /** Puts the option at [position] on the selected prompt; returns whether it is right. */
    fun place(position: Int): Boolean {
        val item = model.items.getOrNull(selectedItem) ?: return false
        option(item.selectedOption)?.isSelected = false
        item.selectedOption = position
        option(position)?.isSelected = true
        val isRight = isRight(item)
        if (type == Type.INSTANT) {
            if (item.answer == null) item.answer = isRight
            item.isLocked = isRight
        }
        return isRight
    }

    /** Instant mode: takes a wrong option back off its prompt. */
    fun takeBack(index: Int) {
        val item = model.items.getOrNull(index) ?: return
        option(item.selectedOption)?.isSelected = false
        item.selectedOption = -1
    }

    fun isAllPlaced() = model.items.all { it.selectedOption != -1 && (type != Type.INSTANT || it.isLocked) }

    /** Scores every prompt by its placement (delayed modes) and returns the percentage. */
    fun check(): Int {
        if (type != Type.INSTANT) model.items.forEach { it.answer = isRight(it) }
        isRevealed = type == Type.DELAYED
        model.totalQuestionCorrect = model.items.count { it.answer == true }
        return percentage()
    }

    fun percentage() = if (model.items.isEmpty()) 0 else (model.totalQuestionCorrect * 100f / model.items.size).roundToInt()
}
