/*
 * Runs a fill-in-the-gaps exercise. It builds a PoolIntoGapsModel from the JSON and configuration,
 * shows the model's content and the current selection state to the view through PoolIntoGapsData,
 * and drives the view through Callback. A selection arrives through the positionQuestionSelected
 * and positionOptionSelected setters. The first opens the option sheet, and clearing the second
 * rechecks which button applies. On next, each gap is scored by comparing its text with the text
 * of the word placed in it, and the resulting percentage picks the result screen type. A retry
 * keeps correct gaps, clears the others and switches the exercise to instant feedback.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel

import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.interaction.commonMC.view.fragment.result.ResultFragment
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model.PoolIntoGapsJson
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model.PoolIntoGapsModel
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.customView.PoolIntoGapsCustomViewParagraph
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.max
import kotlin.math.roundToInt

class PoolIntoGapsViewModel(val json: PoolIntoGapsJson, val config: ConfigurationJson, val callback: Callback) : PoolIntoGapsData {
    /**
     * Implemented by the hosting view; the view model never touches views itself and only asks for
     * these screen changes.
     */
    interface Callback {

        fun getData(): PoolIntoGapsData

        fun loadViewFragment()

        fun openBottomSheet()

        fun showCheckButton()

        fun hideCheckButton()

        fun showNextButton()

        fun hideNextButton()

        fun showResult(
            isResult: Boolean,
            type: ResultFragment.Type,
            percentage: Int
        )

        fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?)

    }

    /**
     * Built once at construction; all content, answers and scoring state live here, and the
     * overrides below just forward to it.
     */
    val model: PoolIntoGapsModel = PoolIntoGapsModel(json, config)

    /**
     * Every position field uses -1 for "nothing selected"; reset() puts all of them back to that
     * value.
     */
    private var positionQuestionSelectedViewModel: Int = -1

    private var positionOptionSelectedViewModel: Int = -1

    private var isDisableViewModel: Boolean = false

    private var positionLongPressedViewModel: Int = -1

    private var isLongPressViewModel: Boolean = false

    private var isDelayShowFeedbackIconViewModel: Boolean = false

    private var isDelayShowFeedbackTextViewModel: Boolean = false

    /**
     * Do-over exercises start DELAYED and become INSTANT after a retry. Delayed feedback gives
     * DELAYED only with pagination, and NO_FEEDBACK otherwise. Everything else is INSTANT.
     */
    private fun getRecyclerViewTypeViewModel(): PoolIntoGapsCustomViewParagraph.Type {
        return if (model.isDoOver) {
            if (model.isAfterRetryDoOver) PoolIntoGapsCustomViewParagraph.Type.INSTANT
            else PoolIntoGapsCustomViewParagraph.Type.DELAYED
        } else if (model.isDelayedFeedback) {
            if (model.isPaginationFeedback) PoolIntoGapsCustomViewParagraph.Type.DELAYED
            else PoolIntoGapsCustomViewParagraph.Type.NO_FEEDBACK
        } else PoolIntoGapsCustomViewParagraph.Type.INSTANT
    }

    fun onCreate() {
        callback.loadViewFragment()
    }

    fun checkAllAnswerSelected() {
        var total = 0
        // Counts every entry in answerList that holds a selection, and compares the count with
        // optionCount.
        model.answerList.forEachIndexed { _, word ->
            if (word.selectedPosition != -1) total++
        }

        // DELAYED modes gate progress on the check button, and INSTANT or NO_FEEDBACK modes gate
        // it on the next button, so only one of the two is toggled.
        if (total == model.optionCount)
            when (getRecyclerViewTypeViewModel()) {
                PoolIntoGapsCustomViewParagraph.Type.DELAYED -> callback.showCheckButton()
                PoolIntoGapsCustomViewParagraph.Type.INSTANT,
                PoolIntoGapsCustomViewParagraph.Type.NO_FEEDBACK -> callback.showNextButton()
                else -> {}
            }
        else
            when (getRecyclerViewTypeViewModel()) {
                PoolIntoGapsCustomViewParagraph.Type.DELAYED -> callback.hideCheckButton()
                PoolIntoGapsCustomViewParagraph.Type.INSTANT,
                PoolIntoGapsCustomViewParagraph.Type.NO_FEEDBACK -> callback.hideNextButton()
                else -> {}
            }
    }

    fun nextButtonClicked() {
        // After a retry, calculateScore leaves the first attempt's percentage in place, so the
        // result type is judged on that score.
        calculateScore()
        callback.showResult(model.isResult, getResultType(), model.resultPercentage)
    }

    fun retryClicked(answerList: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord> = model.answerList) {
        // Set first, so the view reloaded below already gets the INSTANT recycler type.
        model.isAfterRetryDoOver = true
        // Correct placements are locked in as answered; wrong placements and empty gaps are
        // cleared back to -1 with no answered state.
        answerList.forEach { word ->
            if (word.selectedPosition != -1 && checkCorrectAnswer(
                    word.index,
                    word.selectedPosition
                )
            ) {
                word.isSelected = true
                word.isAnswered = true
            } else {
                word.selectedPosition = -1
                word.isSelected = false
                word.isAnswered = null
            }
        }
        callback.loadViewFragment()
        // Runs after the reload, so the selection and long-press state from the earlier attempt is
        // cleared for the new fragment.
        reset()
    }

    private fun reset() {
        positionQuestionSelectedViewModel = -1
        positionOptionSelectedViewModel = -1
        isDisableViewModel = false
        isLongPressViewModel = false
        positionLongPressedViewModel = -1
        isDelayShowFeedbackIconViewModel = false
        isDelayShowFeedbackTextViewModel = false
    }

    override val title
        get() = model.title

    override val contentId
        get() = model.contentId

    override val subtype
        get() = model.subType

    override val instruction
        get() = model.instruction

    override val instructionMedia
        get() = model.instructionMedia

    override val description
        get() = model.description

    override val descriptionMedia
        get() = model.descriptionMedia

    override val presentation
        get() = model.presentation

    override val presentationMedia
        get() = model.presentationMedia

    override val recyclerViewType
        get() = getRecyclerViewTypeViewModel()

    override val answerList
        get() = model.answerList

    override val optionList
        get() = model.optionList

    override val questionList
        get() = model.questionList

    override val questionCustomDataList
        get() = model.questionCustomDataList

    override var positionQuestionSelected: Int
        get() = positionQuestionSelectedViewModel
        set(value) {
            positionQuestionSelectedViewModel = value
            // Selecting a gap always opens the bottom sheet of options, even if the same position
            // is set again.
            callback.openBottomSheet()
        }

    override var positionOptionSelected: Int
        get() = positionOptionSelectedViewModel
        set(value) {
            positionOptionSelectedViewModel = value
            // -1 means the option pick has ended. The gap selection is dropped too, and the button
            // state is recalculated for the new fill count.
            if(positionOptionSelectedViewModel == -1) {
                positionQuestionSelectedViewModel = -1
                checkAllAnswerSelected()
            }
        }

    override var positionLongPressed: Int
        get() = positionLongPressedViewModel
        set(value) {
            positionLongPressedViewModel = value
        }

    override var isDisable: Boolean
        get() = isDisableViewModel
        set(value) {
            isDisableViewModel = value
        }

    override var isLongPress: Boolean
        get() = isLongPressViewModel
        set(value) {
            isLongPressViewModel = value
        }

    override var isDelayShowFeedbackIcon: Boolean
        get() = isDelayShowFeedbackIconViewModel
        set(value) {
            isDelayShowFeedbackIconViewModel = value
        }

    override var isDelayShowFeedbackText: Boolean
        get() = isDelayShowFeedbackTextViewModel
        set(value) {
            isDelayShowFeedbackTextViewModel = value
        }

    override fun isAllOptionSelected(): Boolean {
        // Only the gaps (the first optionCount words) take a selection; distractors never do.
        model.answerList.take(model.optionCount).forEach { word ->
            if (word.selectedPosition == -1) {
                return false
            }
        }
        return true
    }

    override fun checkCorrectAnswer(positionQuestionSelected: Int, positionOptionSelected: Int): Boolean {
        // Both arguments index into answerList, so an option counts as right when its word text
        // equals the gap's text, even if it is a different entry with the same spelling.
        return model.answerList[positionQuestionSelected].text == model.answerList[positionOptionSelected].text
    }

    /**
     * Looks up each gap's selectedPosition as an index, so it should only run once every gap is
     * filled.
     */
    private fun isAnyAnswerWrong(): Boolean {
        for (i in 0 until model.optionCount) {
            val word = model.answerList[i]
            if (word.text != model.answerList[word.selectedPosition].text) return true
        }
        return false
    }

    /**
     * Makes feedback one-shot per view model, including across retries.
     */
    private var isFeedbackShown: Boolean = false

    fun delayedShowFeedback() {
        if (isAnyAnswerWrong()) showFeedback()
    }

    /**
     * The flag is set even when there is no feedback text. Passing false explicitly bypasses the
     * one-shot guard.
     */
    fun showFeedback(isFeedbackShown: Boolean = this.isFeedbackShown) {
        if (!isFeedbackShown) {
            this.isFeedbackShown = true
            if (model.feedback.isNotEmpty()) showFeedbackNoCondition()
        }
    }

    fun showFeedbackNoCondition() {
        callback.showFeedback(model.feedback, model.feedbackMedia)
    }

    private fun calculateScore() {
        if (!model.isAfterRetryDoOver) {
            validateCalculation()
        }
    }

    private fun validateCalculation() {
        var wrongAnswer = 0
        // In INSTANT mode, each word's isCorrect was already set during play, so every entry
        // marked false counts, including ones beyond the gaps.
        if (recyclerViewType == PoolIntoGapsCustomViewParagraph.Type.INSTANT) {
            model.answerList.forEach { word ->
                if (word.isCorrect == false) wrongAnswer++
            }
        } else {
            // Only the gaps (the first optionCount entries) are scored
            for (i in 0 until model.optionCount) {
                val word = answerList[i]
                // Records the per-gap outcome on the word itself, for the view to show after
                // checking.
                word.isAnswer = word.text == answerList[word.selectedPosition].text
                if (word.text != answerList[word.selectedPosition].text) {
                    wrongAnswer++
                }
            }
        }
        // Clamped at zero because the INSTANT count can exceed optionCount.
        model.totalQuestionCorrect = max(model.optionCount - wrongAnswer, 0)
        // For example, 4 gaps with 1 wrong gives 3 / 4 * 100 = 75. Three gaps with 5 wrong marks
        // would give -67, which is clamped to 0.
        model.resultPercentage = max(
            (((model.optionCount - wrongAnswer).toFloat() / model.optionCount.toFloat()) * 100).roundToInt(),
            0
        )
    }

    /**
     * The parameters default to the model's current values, so callers pass nothing.
     */
    private fun getResultType(
        isDoOver: Boolean = model.isDoOver,
        isAfterRetryDoOver: Boolean = model.isAfterRetryDoOver,
        isScorable: Boolean = model.isScorable,
        resultPercentage: Int = model.resultPercentage,
        retryPercentage: Int = model.retryPercentage
    ): ResultFragment.Type {
        return if (isDoOver) {
            // First pass of a do-over exercise: the retry decision is made by isAfterDoOverRetry.
            // After the retry, a scorable exercise gets AFTER_DO_OVER or AFTER_DO_OVER_LOW against
            // the retry threshold.
            if (!isAfterRetryDoOver) isAfterDoOverRetry(resultPercentage, retryPercentage, isScorable)
            else if (isScorable) {
                if (resultPercentage >= retryPercentage) ResultFragment.Type.AFTER_DO_OVER
                else ResultFragment.Type.AFTER_DO_OVER_LOW
            } else ResultFragment.Type.ONLY_NEXT
        } else {
            if (isScorable) ResultFragment.Type.ONLY_NEXT_PERCENTAGE
            else ResultFragment.Type.ONLY_NEXT
        }
    }

    private fun isAfterDoOverRetry(resultPercentage: Int, retryPercentage: Int, isScorable: Boolean): ResultFragment.Type {
        // For example, with retryPercentage 60, a scorable result of 100 gives NO_RETRY_DO_OVER,
        // 75 gives OPTIONAL_RETRY_DO_OVER, and 40 gives COMPULSORY_RETRY_DO_OVER. Non-scorable
        // exercises get the matching ONLY_* types.
        return if (resultPercentage >= retryPercentage) {
            if (resultPercentage == 100) {
                if (isScorable) ResultFragment.Type.NO_RETRY_DO_OVER
                else ResultFragment.Type.ONLY_NEXT
            } else {
                if (isScorable) ResultFragment.Type.OPTIONAL_RETRY_DO_OVER
                else ResultFragment.Type.ONLY_NEXT_RETRY
            }
        } else {
            if (isScorable) ResultFragment.Type.COMPULSORY_RETRY_DO_OVER
            else ResultFragment.Type.ONLY_RETRY
        }
    }
}
