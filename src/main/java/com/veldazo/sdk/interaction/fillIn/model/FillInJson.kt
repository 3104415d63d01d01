package com.veldazo.sdk.interaction.fillIn.model

import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of a paragraph fill-in. Each question text holds its gaps as
 * <CIT_answer>answers[n]</CIT_answer>; answers[n] lists the accepted answers of gap n, separated
 * by "^^".
 */
data class FillInJson(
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
        val answers: List<String>?,
        val commonFeedback: String?,
        val commonFeedbackMedia: ArrayList<CustomMediaViewData>?,
        val canDoStatement: ArrayList<CanDoStatement>?
    )
}
