package com.veldazo.sdk.interaction.multipleChoice.gapFill.model

import com.veldazo.sdk.customView.mcOptions.MCOptionsView.AnswerOptions
import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of a multiple-choice gap fill: each question text holds one gap, <answer>0</answer>,
 * filled from a dropdown of answerOptions. An option may carry its own feedback.
 */
data class GapFillJson(
    val title: String?,
    val contentId: String?,
    val type: String?,
    val subType: String?,
    val instruction: String?,
    val instructionMedia: ArrayList<CustomMediaViewData>?,
    val description: String?,
    val descriptionMedia: ArrayList<CustomMediaViewData>?,
    val contents: List<Content>?,
    val scorable: Boolean?,
    val canDoStatement: ArrayList<CanDoStatement>?,
    val focus: List<String>?
) {
    data class Content(
        val question: String?,
        val questionMedia: ArrayList<CustomMediaViewData>?,
        val referenceText: String?,
        val referenceMedia: ArrayList<CustomMediaViewData>?,
        val answerOptions: List<AnswerOptions>?,
        val commonFeedback: String?,
        val commonFeedbackMedia: ArrayList<CustomMediaViewData>?,
        val canDoStatement: ArrayList<CanDoStatement>?
    )
}
