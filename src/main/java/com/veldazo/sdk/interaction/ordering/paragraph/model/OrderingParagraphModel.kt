package com.veldazo.sdk.interaction.ordering.paragraph.model

import android.util.SparseArray
import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

/**
 * Model of "order sentences / paragraphs". [paragraphs] is the order shown at the start: fixed
 * paragraphs at their own place, the answer paragraphs shuffled over the answer places so that
 * none starts at its own place.
 */
class OrderingParagraphModel(val json: OrderingParagraphJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {

    enum class Type { INSTANT, DELAYED }

    /** A paragraph; [index] is its right place in the list. */
    class Paragraph(val index: Int, val text: String, val isAnswer: Boolean)

    /** One scored question per answer paragraph. */
    class ParagraphQuestion : InteractionData.InteractionQuestion()

    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val instructionMedia: ArrayList<CustomMediaViewData>? = json.instructionMedia
    val description: String = json.description ?: ""
    val descriptionMedia: ArrayList<CustomMediaViewData>? = json.descriptionMedia
    val commonFeedback: String = json.commonFeedback ?: ""
    val commonFeedbackMedia: ArrayList<CustomMediaViewData>? = json.commonFeedbackMedia
    val paragraphs: Array<Paragraph>
    val accessibilityArray = SparseArray<Int>()
    var resultPercentage = -1

    init {
        val all = (json.contents?.getOrNull(0)?.paragraphs ?: emptyList()).mapIndexed { index, p ->
            Paragraph(index, p.text ?: "", p.isAnswer ?: true)
        }
        val answers = all.filter { it.isAnswer }.toMutableList()
        val slots = all.indices.filter { all[it].isAnswer }
        if (answers.size > 1) {
            do answers.shuffle() while (answers.indices.any { answers[it].index == slots[it] })
        }
        var next = 0
        paragraphs = Array(all.size) { position -> if (all[position].isAnswer) answers[next++] else all[position] }
        paragraphs.forEachIndexed { position, paragraph -> accessibilityArray.put(position, paragraph.index) }
        answers.forEach { questionArray.add(ParagraphQuestion().also { q -> q.canDoStatement = json.canDoStatement }) }
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        totalQuestions = answers.size
        ActivityFlow.addInteractionData(this)
    }
}
