/*
 * Drives the word-ordering screen for a three-word sentence from ordering_word.json. place opens
 * the word panel, picks an option by index and taps a gap; option i belongs in gap i. The tests
 * cover an immediate right run, a wrong first try, delayed placement that can be rearranged before
 * Check, and how Back behaves while the panel is open.
 */
package com.veldazo.sdk.interaction

import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.ordering.orderingWord.view.OrderingWordActivity
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderingWordTest {

    @Before
    fun setUp() = SdkB.start()

    private fun open(config: ConfigurationJson = SdkB.config()): OrderingWordActivity {
        val activity = Robolectric.buildActivity(OrderingWordActivity::class.java, SdkB.intent(OrderingWordActivity::class.java, "ordering_word.json", config)).setup().get()
        SdkB.idle()
        return activity
    }

    /** Opens the word panel, picks the word with [option] and taps the gap [gap]. */
    private fun place(activity: OrderingWordActivity, option: Int, gap: Int) {
        SdkB.click(activity, R.id.choiceContainer)
        SdkB.tap(activity, "option$option")
        SdkB.tap(activity, "answer$gap")
    }

    @Test
    fun wordsPlacedInOrderScoreFull() {
        val activity = open()
        for (i in 0..2) {
            place(activity, i, i)
            SdkB.idle(1600)
        }
        assertEquals(listOf("My", "sister", "is"), SdkB.texts(activity, R.id.correctTextView))
        SdkB.click(activity, R.id.nextButton)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        assertEquals("100", result.getStringExtra("score"))
    }

    @Test
    fun wrongTryShowsFeedbackAndCostsTheQuestion() {
        val activity = open()
        place(activity, 1, 0)
        SdkB.idle(1600)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        for (i in 0..2) {
            place(activity, i, i)
            SdkB.idle(1600)
        }
        SdkB.click(activity, R.id.nextButton)
        // One wrong try costs the whole question, so the later right placements still score 0.
        assertEquals("0", SdkB.started(activity)!!.getStringExtra("score"))
    }

    @Test
    fun delayedWordsCanBeMovedAndAreCheckedOnCheck() {
        val activity = open(SdkB.config(delayed = true, paginated = true))
        place(activity, 1, 0)
        // In delayed mode "sister" now sits unchecked in gap 0 and "is" in gap 2.
        place(activity, 2, 2)
        // Long-press the first gap, then tap the empty second one: the word moves there.
        SdkB.view(activity, "answer0").performLongClick()
        SdkB.tap(activity, "answer1")
        // "sister" has moved to gap 1; until Check, placed words keep the plain option style.
        assertEquals(listOf("sister", "is"), SdkB.texts(activity, R.id.optionTextView))
        // The move left gap 0 empty, so "My" goes there.
        place(activity, 0, 0)
        SdkB.idle(1000)
        SdkB.click(activity, R.id.checkButton)
        SdkB.idle(1600)
        assertEquals(listOf("My", "sister", "is"), SdkB.texts(activity, R.id.correctTextView))
        SdkB.click(activity, R.id.nextButton)
        assertEquals("100", SdkB.started(activity)!!.getStringExtra("score"))
    }

    @Test
    fun backClosesTheWordPanelFirstThenAsksBeforeLeaving() {
        val activity = open()
        SdkB.click(activity, R.id.choiceContainer)
        // The first Back only closes the open word panel, so no dialog appears.
        activity.onBackPressed()
        SdkB.idle()
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog())
        activity.onBackPressed()
        SdkB.idle()
        // The second Back shows the leave dialog, and its exitTv finishes the activity.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.exitTv).performClick()
        SdkB.idle()
        org.junit.Assert.assertTrue(activity.isFinishing)
    }
}
