package com.veldazo.sdk.interaction.dragAndDrop.textAndImage.model

import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of the matching interactions: prompts (an image, a text or both) each matched with one
 * answer text (Base64) picked from a sheet that also holds the distractors.
 */
data class TextAndImageJson(
    val title: String?,
    val contentId: String?,
    val type: String?,
    val subType: String?,
    val instruction: String?,
    val instructionMedia: ArrayList<CustomMediaViewData>?,
    val description: String?,
    val descriptionMedia: ArrayList<CustomMediaViewData>?,
    val commonFeedback: String?,
    val commonFeedbackMedia: ArrayList<CustomMediaViewData>?,
    val contents: List<Content>?,
    val scorable: Boolean?,
    val canDoStatement: ArrayList<CanDoStatement>?,
    val focus: List<String>?
) {
    data class Content(val items: List<Item>?, val distractors: List<String>?)

    data class Item(val image: String?, val prompt: String?, val answerText: String?)
}
