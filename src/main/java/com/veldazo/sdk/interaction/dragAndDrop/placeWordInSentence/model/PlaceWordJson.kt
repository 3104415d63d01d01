package com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.model

import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of "place the word in the sentence". A question holds the right slot as
 * <answer>0</answer> and decoy slots as <mark>0</mark>, <mark>1</mark>…; the answer and the
 * distractor words are Base64 text.
 */
data class PlaceWordJson(
    val title: String?,
    val contentId: String?,
    val type: String?,
    val subType: String?,
    val instruction: String?,
    val instructionMedia: ArrayList<CustomMediaViewData>?,
    val description: String?,
    val descriptionMedia: ArrayList<CustomMediaViewData>?,
    val contents: List<Content>?,
    val doOver: Boolean?,
    val scorable: Boolean?,
    val retryPercentage: Int?,
    val canDoStatement: ArrayList<CanDoStatement>?,
    val focus: List<String>?
) {
    data class Content(
        val answers: List<Answer>?,
        val distractor: List<String>?,
        val marksCount: Int?,
        val question: String?,
        val questionMedia: ArrayList<CustomMediaViewData>?,
        val commonFeedback: String?,
        val commonFeedbackMedia: ArrayList<CustomMediaViewData>?,
        val canDoStatement: ArrayList<CanDoStatement>?,
        val atBelowLevel: Boolean?
    )

    data class Answer(val answer: String?)
}
