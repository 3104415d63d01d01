/*
 * Builds a CategoriseWordsModel from the parsed content and configuration, then drives the screen
 * through Callback. onCreate pushes the title, instruction and description, then calls loadData,
 * then passes the shuffled choices, in that order. Button clicks go straight back to the callback.
 * showFeedback fires once until changeFeedbackStatus clears isFeedbackShown. setScore writes the
 * right-word count and percentage into the model and marks each WordQuestion from the shared
 * CategoriesAdapter.dAnswerList.
 */
package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel

import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.adapter.CategoriesAdapter
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.model.CategoriseWordsModel
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.helper.CategoriseWordsJson
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.roundToInt

/** State of the categorise-words screen: content, feedback mode and the reported score. */
class CategoriseWordsViewModel(json: CategoriseWordsJson, config: ConfigurationJson, private val callback: Callback) {

    /**
     * Each feedback mode (instant, delayed, do-over, do-over action) comes in a plain and a
     * with-distractors form.
     */
    enum class Type {
        INSTANT, INSTANT_DISTRACTOR, DELAYED, DELAYED_DISTRACTOR,
        DO_OVER, DO_OVER_DISTRACTOR, DO_OVER_ACTION, DO_OVER_ACTION_DISTRACTOR
    }

    interface Callback {
        fun setTitle(title: String)
        fun setInstruction(instruction: String, instructionMedia: ArrayList<CustomMediaViewData>?)
        fun setDescription(description: String, descriptionMedia: ArrayList<CustomMediaViewData>?)
        fun loadData()
        fun setChoiceList(choicesList: ArrayList<CategoriseWordsModel.Answers>)
        fun showCommonFeedback(commonFeedback: String, commonFeedbackMedia: ArrayList<CustomMediaViewData>?)
        fun submitButtonClicked()
        fun nextButtonClicked()
    }

    /**
     * Constructing the model registers it with ActivityFlow, so each view model adds one
     * interaction entry.
     */
    private val model = CategoriseWordsModel(json, config)
    private var isFeedbackShown = false

    /**
     * These are copied from the model once at construction; later writes here do not reach the
     * model.
     */
    var doOver: Boolean = model.isDoOver
    var delayedFeedback: Boolean = model.isDelayedFeedback
    val isResult: Boolean get() = model.isResult
    val scorable: Boolean get() = model.isScorable
    val paginatedFeedback: Boolean get() = model.isPaginationFeedback
    val subtype: String? get() = model.subType
    /** Words that must be placed; distractors are not counted. */
    val totalAnswerSize: Int get() = model.totalQuestions
    val categoryWiseAnswerList: ArrayList<CategoriseWordsModel.Category>? get() = model.categories

    fun onCreate() {
        callback.setTitle(model.title)
        callback.setInstruction(model.instruction, model.instructionMedia)
        callback.setDescription(model.description, model.descriptionMedia)
        callback.loadData()
        callback.setChoiceList(model.choices)
    }

    fun submitButtonClicked() = callback.submitButtonClicked()

    fun nextButtonClicked() = callback.nextButtonClicked()

    /**
     * True when the first content entry lists at least one distractor.
     */
    fun isDistractor(): Boolean = model.distractorCount > 0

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

    fun showFeedbackNoCondition() {
        callback.showCommonFeedback(model.commonFeedback, model.commonFeedbackMedia)
    }

    /** Records the number of words that count as right (or, with instant distractors, the marks left). */
    fun setScore(score: Int, type: Type) {
        model.totalQuestionCorrect = score
        // The percentage is taken over the words that must be placed. For example, 5 of 8 gives
        // 62.5, which rounds to 63. With no such words the result is 0 instead of a division by
        // zero.
        model.resultPercentage = if (model.totalQuestions == 0) 0 else (score * 100f / model.totalQuestions).roundToInt()
        model.questionArray.forEach { question ->
            val word = (question as CategoriseWordsModel.WordQuestion).word
            // A word counts as right only if some placed entry with that text sits in its right
            // category and still has score 1. A word whose score was dropped to 0 therefore stays
            // false even when it now sits in the right place.
            question.answer = CategoriesAdapter.dAnswerList.any { it.answer == word && it.isRight() && it.score == 1 }
        }
    }
}
