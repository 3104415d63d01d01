package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.helper

import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of "categorise words": the categories of contents[0] with the words that belong to
 * each, and distractor words that belong to none.
 */
data class CategoriseWordsJson(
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
    data class Content(val categories: List<Category>?, val distractors: List<String>?)

    data class Category(val title: String?, val answers: List<String>?)
}
