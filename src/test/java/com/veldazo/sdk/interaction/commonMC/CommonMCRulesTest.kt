/*
 * Unit tests of CommonMCViewModel's decision rules, run with no views: which result page a score
 * leads to, which feedback mode the content and configuration select, and how answers are scored
 * and reset. viewModel parses JSON strings with the shared gson into MultipleChoiceJson and
 * ConfigurationJson. Each case therefore names only the fields it needs, and "{}" gives the
 * defaults.
 */
package com.veldazo.sdk.interaction.commonMC

import com.veldazo.sdk.interaction.commonMC.json.MultipleChoiceJson
import com.veldazo.sdk.interaction.commonMC.view.fragment.mc.MultipleChoiceFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.result.ResultFragment.Type
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonMCRulesTest {

    private fun viewModel(json: String = "{}", config: String = "{}") = CommonMCViewModel(
        HelperFunctions.gson.fromJson(json, MultipleChoiceJson::class.java),
        HelperFunctions.gson.fromJson(config, ConfigurationJson::class.java)
    )

    @Test
    fun resultType_doOverOffersRetriesByScore_thenOnlyAPassOrLowMark() {
        val vm = viewModel()
        // The passing mark is fixed at 60 for every case below.
        fun type(doOver: Boolean, afterRetry: Boolean, scorable: Boolean, percent: Int) =
            vm.getResultType(doOver, afterRetry, scorable, percent, 60)
        // With doOver and a scorable activity, 100 leaves no retry and 60 still makes the retry
        // optional. 59 forces a retry, so the boundary of 60 is inclusive.
        assertEquals(Type.NO_RETRY_DO_OVER, type(true, false, true, 100))
        assertEquals(Type.OPTIONAL_RETRY_DO_OVER, type(true, false, true, 60))
        assertEquals(Type.COMPULSORY_RETRY_DO_OVER, type(true, false, true, 59))
        // A do-over activity that is not scorable only offers a retry, whatever the percentage.
        assertEquals(Type.ONLY_RETRY, type(true, false, false, 59))
        // After the retry, 60 still counts as a pass and 59 gives the low page.
        assertEquals(Type.AFTER_DO_OVER, type(true, true, true, 60))
        assertEquals(Type.AFTER_DO_OVER_LOW, type(true, true, true, 59))
        // Without doOver there is no retry; scorable content shows the percentage and other
        // content shows only Next.
        assertEquals(Type.ONLY_NEXT_PERCENTAGE, type(false, false, true, 10))
        assertEquals(Type.ONLY_NEXT, type(false, false, false, 10))
    }

    @Test
    fun feedbackType_doOverBeforePaginationBeforeRetryBeforeDelayed() {
        // Every feedback flag is on here. Each case below removes the setting that won in the case
        // before it, which shows the order of precedence.
        val all = """{"mcqPage": {"delayedFeedback": true, "mcqRetry": true}, "pagination": {"showPagination": true}}"""
        // doOver in the content wins over every configuration flag.
        assertEquals(MultipleChoiceFragment.Type.INSTANT_NO_FEEDBACK, viewModel("""{"doOver": true}""", all).feedbackType)
        // Without doOver, pagination wins over retry and delayed feedback.
        assertEquals(MultipleChoiceFragment.Type.PAGINATED_FEEDBACK, viewModel(config = all).feedbackType)
        // Without pagination, mcqRetry wins over delayedFeedback.
        assertEquals(MultipleChoiceFragment.Type.INSTANT_RETRY,
            viewModel(config = """{"mcqPage": {"delayedFeedback": true, "mcqRetry": true}}""").feedbackType)
        assertEquals(MultipleChoiceFragment.Type.DELAYED, viewModel(config = """{"mcqPage": {"delayedFeedback": true}}""").feedbackType)
        // Empty content and configuration fall back to instant feedback.
        assertEquals(MultipleChoiceFragment.Type.INSTANT, viewModel().feedbackType)
    }

    @Test
    fun score_countsEachQuestionsFirstAnswer_andRetryStartsAgain() {
        val options = """[{"option": "a", "isCorrect": true}, {"option": "b", "isCorrect": false}]"""
        // Three questions, each with "a" right and "b" wrong.
        val vm = viewModel("""{"contents": [{"answers": $options}, {"answers": $options}, {"answers": $options}]}""")
        val answers = listOf(true, false, true)
        // nextPage moves onto each question before it is marked, so every marked question is the
        // current one.
        answers.forEach { right ->
            vm.nextPage()
            // The answer flags are set directly, in place of tapping an option.
            vm.currentQuestion!!.apply { isAnswered = true; isAnsweredCorrectly = right; answer = right }
        }
        // Once the last question is answered, nextPage leads to the result page.
        assertEquals(CommonMCViewModel.Page.RESULT, vm.nextPage())
        // Two of three answers are right: 66.7 is stored as 67 in both percentage fields.
        assertEquals(67, vm.model.resultPercentage)
        assertEquals(67, vm.model.calculatePercentage)

        // retry clears the answers, so the next page is a question again and it is unanswered.
        vm.retry()
        assertEquals(CommonMCViewModel.Page.QUESTION, vm.nextPage())
        assertEquals(false, vm.currentQuestion!!.isAnswered)
    }
}
