package com.veldazo.sdk.interaction.ordering.orderingWord.model

import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of an ordering "word in sentence" interaction. Each question text holds its gaps as
 * <CIT_answer>answers[n]</CIT_answer>, and answers[n] is the word that belongs in gap n.
 */
data class OrderingWordJson(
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
