package com.veldazo.sdk.interaction.ordering.paragraph.model

import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of "order sentences / paragraphs": the paragraphs of contents[0] in their right order.
 * Those with isAnswer are shuffled for the learner to order; the others stay in place.
 */
data class OrderingParagraphJson(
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
    val doOver: Boolean?,
    val scorable: Boolean?,
    val retryPercentage: Int?,
    val canDoStatement: ArrayList<CanDoStatement>?,
    val focus: List<String>?
) {
    data class Content(val paragraphs: List<ParagraphJson>?)

    data class ParagraphJson(val text: String?, val isAnswer: Boolean?)
}
