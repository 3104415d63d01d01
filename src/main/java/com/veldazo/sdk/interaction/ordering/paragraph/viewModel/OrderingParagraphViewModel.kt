/*
 * Builds the paragraph model (which adds itself to ActivityFlow), pushes its header, texts and
 * paragraph order to the screen through Callback, and records the score the adapter reports. type
 * and paginatedFeedback are fixed at construction and tell the adapter how to check answers.
 * Common feedback is gated by a flag, so repeated showFeedback calls show it once until
 * changeFeedbackStatus clears the flag.
 */
package com.veldazo.sdk.interaction.ordering.paragraph.viewModel

import android.util.SparseArray
import com.veldazo.sdk.interaction.ordering.paragraph.model.OrderingParagraphJson
import com.veldazo.sdk.interaction.ordering.paragraph.model.OrderingParagraphModel
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.roundToInt

/** State of the paragraph ordering screen: content, feedback mode, and the score. */
class OrderingParagraphViewModel(json: OrderingParagraphJson, config: ConfigurationJson, private val callback: Callback) {

    interface Callback {
        fun setHeader(title: String, contentId: String)
        fun setDescription(description: String, descriptionMedia: ArrayList<CustomMediaViewData>?)
        fun setInstruction(instruction: String, instructionMedia: ArrayList<CustomMediaViewData>?)
        fun loadData()
        fun setContent(data: Array<OrderingParagraphModel.Paragraph>, accessibilityArray: SparseArray<Int>)
        fun showCommonFeedback(commonFeedback: String?, commonFeedbackMedia: ArrayList<CustomMediaViewData>?)
    }

    val model = OrderingParagraphModel(json, config)
    var finalScore: String? = null
    private var isFeedbackShown = false

    val scorable get() = model.isScorable
    val doOver get() = model.isDoOver
    val subtype get() = model.subType
    val type = if (model.isDelayedFeedback) OrderingParagraphModel.Type.DELAYED else OrderingParagraphModel.Type.INSTANT

    /** Null in instant mode; in delayed mode whether the answers are revealed (paginated feedback). */
    val paginatedFeedback: Boolean? = if (type == OrderingParagraphModel.Type.DELAYED) model.isPaginationFeedback else null

    /**
     * Calls the screen in a fixed order: header, instruction, description, loadData, and then
     * setContent with the shuffled paragraphs and the accessibility map.
     */
    fun onCreated() {
        callback.setHeader(model.title, model.contentId)
        callback.setInstruction(model.instruction, model.instructionMedia)
        callback.setDescription(model.description, model.descriptionMedia)
        callback.loadData()
        callback.setContent(model.paragraphs, model.accessibilityArray)
    }

    /** Records how many answer paragraphs count as right. */
    fun updateScoreModel(totalCorrectAnswer: Int) {
        model.totalQuestionCorrect = totalCorrectAnswer
        // Questions are not tied to particular paragraphs, so only the count matters: with 3
        // questions and 2 correct, the first two are marked right and the third wrong.
        model.questionArray.forEachIndexed { i, question -> question.answer = i < totalCorrectAnswer }
        // For example, 2 of 3 gives 66.67, rounded to 67; with no questions the percentage is 0.
        model.resultPercentage = if (model.totalQuestions == 0) 0 else (totalCorrectAnswer * 100f / model.totalQuestions).roundToInt()
    }

    /** Lets the next showFeedback() show the common feedback again. */
    fun changeFeedbackStatus() {
        isFeedbackShown = false
    }

    /** Shows the common feedback at most once until changeFeedbackStatus(). */
    fun showFeedback() {
        if (!isFeedbackShown) {
            isFeedbackShown = true
            showFeedbackNoCondition()
        }
    }

    /**
     * Skips the once-only flag, so the feedback is shown on every call.
     */
    fun showFeedbackNoCondition() {
        callback.showCommonFeedback(model.commonFeedback, model.commonFeedbackMedia)
    }
}
