/*
 * Exercises the drop-down gap-fill screen built from gap_fill.json. pick opens the spinner and
 * clicks an item, by position, in GapFillCustomView's popup. The tests check the revealed right or
 * wrong text, the AnswerSpecificFeedbackFragment and the score passed to ResultActivity.
 * Configurations cover immediate checking, retries where tried options are disabled, and delayed
 * checking with the Check button.
 */
package com.veldazo.sdk.interaction

import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.multipleChoice.gapFill.view.GapFillActivity
import com.veldazo.sdk.interaction.multipleChoice.gapFill.view.GapFillCustomView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GapFillTest {

    @Before
    fun setUp() = SdkB.start()

    private fun open(config: com.veldazo.sdk.utils.config.ConfigurationJson = SdkB.config()): GapFillActivity {
        val activity = Robolectric.buildActivity(GapFillActivity::class.java, SdkB.intent(GapFillActivity::class.java, "gap_fill.json", config)).setup().get()
        SdkB.idle()
        return activity
    }

    private fun pick(activity: GapFillActivity, position: Int) {
        SdkB.click(activity, R.id.spinner)
        // The !! throws if the spinner click has not set popupWindow; by the tests' assertions,
        // position 0 is "go" and 1 is "went" in this lesson.
        activity.findViewById<GapFillCustomView>(R.id.gapFillCustomView).popupWindow!!.performItemClick(position)
        SdkB.idle()
    }

    @Test
    fun chosenOptionIsCheckedRevealedAndScored() {
        val activity = open()
        pick(activity, 1)
        SdkB.idle(1600)
        assertEquals(listOf("went"), SdkB.texts(activity, R.id.correctTextView))
        // A right pick shows no answer-specific feedback; only the wrong pick in the next test
        // does.
        assertNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        SdkB.click(activity, R.id.nextButton)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        assertEquals("100", result.getStringExtra("score"))
    }

    @Test
    fun wrongOptionShowsItsFeedbackAndScoresZero() {
        val activity = open()
        pick(activity, 0)
        SdkB.idle(1600)
        assertEquals(listOf("go"), SdkB.texts(activity, R.id.wrongTextView))
        val feedback = activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment") as FeedbackFragment
        // The fragment's "type" argument holds the name of the FeedbackFragment.Type it was opened
        // with.
        assertEquals(FeedbackFragment.Type.WRONG.name, feedback.requireArguments().getString("type"))
        SdkB.click(activity, R.id.nextButton)
        assertEquals("0", SdkB.started(activity)!!.getStringExtra("score"))
    }

    @Test
    fun retryDisablesTriedOptionsAndLastTryCounts() {
        val activity = open(SdkB.config(mcqRetry = true))
        pick(activity, 2)
        SdkB.idle(1600)
        val popup = activity.findViewById<GapFillCustomView>(R.id.gapFillCustomView)
        SdkB.click(activity, R.id.spinner)
        // The spinner is clicked again to reopen the popup; isEnabled on its list adapter then
        // reports, per position, whether an option can still be picked.
        val adapter = popup.popupWindow!!.listView!!.adapter
        // Option 2 was tried and is now disabled, while option 1 is still open.
        assertFalse(adapter.isEnabled(2))
        assertTrue(adapter.isEnabled(1))
        popup.popupWindow!!.performItemClick(1)
        SdkB.idle(1600)
        SdkB.click(activity, R.id.nextButton)
        // With retry on, the right second pick still scores 100.
        assertEquals("100", SdkB.started(activity)!!.getStringExtra("score"))
    }

    @Test
    fun delayedModeChecksOnlyOnCheck() {
        val activity = open(SdkB.config(delayed = true, paginated = true))
        pick(activity, 0)
        // Delayed mode reveals nothing on the pick; the wrong text and the feedback appear only
        // after Check.
        assertTrue(SdkB.texts(activity, R.id.wrongTextView).isEmpty())
        SdkB.idle(1000)
        SdkB.click(activity, R.id.checkButton)
        SdkB.idle(1600)
        assertEquals(listOf("go"), SdkB.texts(activity, R.id.wrongTextView))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
    }
}
