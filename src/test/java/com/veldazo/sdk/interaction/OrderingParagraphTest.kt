/*
 * Tests the paragraph-ordering screen from ordering_paragraph.json and reads the shown order
 * straight from the view model's paragraphs. Paragraph 0 stays first, and paragraphs 1 to 4 are
 * reordered by tapping one paragraph and then another, which swaps them. Taps target a paragraph's
 * own index tag, not its place. orderAll uses this to sort any shuffle. The tests check immediate
 * feedback, delayed scoring on Submit, and the do-over flow, where the second pass keeps the first
 * score.
 */
package com.veldazo.sdk.interaction

import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.ordering.paragraph.view.OrderingParagraphActivity
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderingParagraphTest {

    @Before
    fun setUp() = SdkB.start()

    private fun open(config: ConfigurationJson = SdkB.config()): OrderingParagraphActivity {
        val intent = SdkB.intent(OrderingParagraphActivity::class.java, "ordering_paragraph.json", config)
        val activity = Robolectric.buildActivity(OrderingParagraphActivity::class.java, intent).setup().get()
        SdkB.idle()
        return activity
    }

    /** The paragraph indices in the order shown. */
    private fun order(activity: OrderingParagraphActivity) = activity.viewModel!!.model.paragraphs.map { it.index }

    /** Moves each answer paragraph to its place: tap it, then tap the paragraph in that place. */
    private fun orderAll(activity: OrderingParagraphActivity) {
        // Place 0 is skipped because paragraph 0 is already first, as the asserted order 0..4
        // shows.
        for (place in 1 until order(activity).size) {
            val there = order(activity)[place]
            // Tapping the paragraph that belongs here and then the one in the place swaps them.
            // For example, order 0,2,1,3,4 at place 1 has there = 2, so paragraph1 and then
            // paragraph2 are tapped, giving 0,1,2,3,4. Earlier places are never disturbed, so one
            // pass sorts the list.
            if (there != place) {
                SdkB.tap(activity, "paragraph$place")
                SdkB.tap(activity, "paragraph$there")
            }
        }
    }

    @Test
    fun paragraphsPutInOrderScoreFullAndGoToTheResult() {
        val activity = open()
        orderAll(activity)
        assertEquals(listOf(0, 1, 2, 3, 4), order(activity))
        SdkB.idle(1000)
        SdkB.click(activity, R.id.nextButton)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        assertEquals("100", result.getStringExtra("score"))
        assertEquals(false, result.getBooleanExtra("doOver", true))
    }

    @Test
    fun swapPlacingNothingIsAMistake() {
        // With four paragraphs to order there is always a swap that puts neither in its place.
        val activity = open()
        val shown = order(activity)
        // Looks at pairs of places i<j from 1 to 4 and takes the first pair where swapping leaves
        // neither paragraph in place. For example, shown 0,2,3,4,1 rejects (1,2) because shown[1]
        // is 2, and takes (1,3), which moves 2 to place 3 and 4 to place 1. first throws if no
        // pair qualifies.
        val (a, b) = (1..4).flatMap { i -> (i + 1..4).map { j -> i to j } }
            .first { (i, j) -> shown[i] != j && shown[j] != i }
        SdkB.tap(activity, "paragraph${shown[a]}")
        SdkB.tap(activity, "paragraph${shown[b]}")
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        orderAll(activity)
        SdkB.idle(1000)
        SdkB.click(activity, R.id.nextButton)
        // 75 is three of the four paragraphs: the wrong swap costs one even after orderAll sorts
        // the rest.
        assertEquals("75", SdkB.started(activity)!!.getStringExtra("score"))
    }

    @Test
    fun delayedOrderIsCheckedOnSubmit() {
        val activity = open(SdkB.config(delayed = true, paginated = true))
        val shown = order(activity)
        SdkB.tap(activity, "paragraph${shown[1]}")
        SdkB.tap(activity, "paragraph${shown[2]}")
        SdkB.idle(1000)
        SdkB.click(activity, R.id.submitButton)
        // Counts the places 1 to 4 that hold their own paragraph after Submit; for example, two
        // right gives Math.round(200f / 4) = 50.
        val right = order(activity).withIndex().count { (i, p) -> i in 1..4 && i == p }
        SdkB.idle(1000)
        SdkB.click(activity, R.id.nextButton)
        assertEquals(Math.round(right * 100f / 4).toString(), SdkB.started(activity)!!.getStringExtra("score"))
        // Fails if swapping places 1 and 2 happened to leave all four paragraphs in place.
        assertFalse(right == 4)
    }

    @Test
    fun doOverReopensWrongParagraphsAndKeepsTheFirstScore() {
        val intent = SdkB.intent(OrderingParagraphActivity::class.java, "ordering_paragraph.json", SdkB.config(delayed = true, paginated = true)) {
            // Adds doOver = true to what the launch intent is built from.
            it.put("doOver", true)
        }
        val screen = Robolectric.buildActivity(OrderingParagraphActivity::class.java, intent).setup()
        val activity = screen.get()
        SdkB.idle()
        val shown = order(activity)
        SdkB.tap(activity, "paragraph${shown[1]}")
        SdkB.tap(activity, "paragraph${shown[2]}")
        SdkB.idle(1000)
        SdkB.click(activity, R.id.submitButton)
        SdkB.idle(1000)
        SdkB.click(activity, R.id.nextButton)
        val first = SdkB.started(activity)!!
        // With paragraphs still out of place, the first result carries doOver true.
        assertEquals(true, first.getBooleanExtra("doOver", false))
        val firstScore = first.getStringExtra("score")
        // Back from the result with a retry: the paragraphs not yet in place can be moved again.
        screen.pause().resume()
        SdkB.idle()
        orderAll(activity)
        assertEquals(listOf(0, 1, 2, 3, 4), order(activity))
        SdkB.idle(1000)
        SdkB.click(activity, R.id.nextButton)
        val second = SdkB.started(activity)!!
        // The retry sorts everything, but the score stays that of the first submit and no further
        // do-over is offered.
        assertEquals(firstScore, second.getStringExtra("score"))
        assertEquals(false, second.getBooleanExtra("doOver", true))
    }
}
