/*
 * Holds the pool-into-gaps content as Gson parses it in PoolIntoGapsActivity. Every field is
 * nullable, so a key missing from the JSON arrives as null.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model

import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Content of "pool into gaps": the question of contents[0] holds its gaps as
 * <CIT_answer>answers[n]</CIT_answer>; the answers and distractors are Base64 text.
 */
data class PoolIntoGapsJson(
    val contentId: String?,
    val type: String?,
    val subType: String?,
    val title: String?,
    val instruction: String?,
    val instructionMedia: ArrayList<CustomMediaViewData>?,
    val description: String?,
    val descriptionMedia: ArrayList<CustomMediaViewData>?,
    val presentation: String?,
    val presentationMedia: ArrayList<CustomMediaViewData>?,
    val commonFeedback: String?,
    val commonFeedbackMedia: ArrayList<CustomMediaViewData>?,
    val contents: List<Content>?,
    val doOver: Boolean?,
    val scorable: Boolean?,
    val retryPercentage: Int?,
    val canDoStatement: ArrayList<CanDoStatement>?,
    val focus: List<String>?
) {
    /**
     * One entry of contents: the gap answers, extra wrong words offered alongside them, and the
     * question text whose gaps refer to answers by index.
     */
    data class Content(
        val answers: List<String>?,
        val distractors: List<String>?,
        val question: String?,
        val questionMedia: ArrayList<CustomMediaViewData>?
    )
}
