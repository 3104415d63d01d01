package com.veldazo.sdk.interaction.dragAndDrop.textAndImage.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

/**
 * Model of a matching interaction: the prompts, and the options (their answers and the
 * distractors, shuffled). An option's position is the index of the prompt it belongs to, or past
 * the prompts for a distractor.
 */
class TextAndImageModel(val json: TextAndImageJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val instructionMedia: ArrayList<CustomMediaViewData>? = json.instructionMedia
    val description: String = json.description ?: ""
    val descriptionMedia: ArrayList<CustomMediaViewData>? = json.descriptionMedia
    val commonFeedback: String = json.commonFeedback ?: ""
    val commonFeedbackMedia: ArrayList<CustomMediaViewData>? = json.commonFeedbackMedia
    val items: ArrayList<Item> = ArrayList()
    val options: ArrayList<Option> = ArrayList()

    init {
        val content = json.contents?.getOrNull(0)
        content?.items?.forEachIndexed { index, item ->
            items.add(Item(index, item.image, item.prompt ?: "", item.answerText ?: ""))
            options.add(Option(item.answerText ?: "", index))
        }
        content?.distractors?.forEachIndexed { index, text -> options.add(Option(text, items.size + index)) }
        options.shuffle()
        questionArray.addAll(items)
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        ActivityFlow.addInteractionData(this)
    }

    /** A prompt; [selectedOption] is the position of the option placed on it (-1 for none). */
    data class Item(
        val index: Int,
        val image: String?,
        val prompt: String,
        val answerText: String,
        var selectedOption: Int = -1,
        var isLocked: Boolean = false
    ) : InteractionData.InteractionQuestion()

    /** An answer text in the sheet; [isSelected] once it is placed on a prompt. */
    data class Option(val answerText: String, val position: Int, var isSelected: Boolean = false)
}
