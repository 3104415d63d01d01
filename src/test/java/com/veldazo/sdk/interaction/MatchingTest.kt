/*
 * Covers the two matching screens. match taps a prompt's answer space and then picks an option in
 * the TextImageBottomSheetFragment sheet. match takes a TextAndImageActivity, yet
 * MatchResponseActivity is passed to it, so the first screen is a TextAndImageActivity too. One
 * test checks immediate feedback and the removal of a wrong match; the other checks delayed
 * checking of picture matches.
 */
package com.veldazo.sdk.interaction

import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.dragAndDrop.matchResponse.view.MatchResponseActivity
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.view.TextAndImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchingTest {

    private val sheet = "TextImageBottomSheetFragment"

    @Before
    fun setUp() = SdkB.start()

    /** Taps the answer space of prompt [item] and picks the option described [option] in the sheet. */
    private fun match(activity: TextAndImageActivity, item: Int, option: String) {
        SdkB.tap(activity, "answer$item")
        SdkB.tapInSheet(activity, sheet, option)
    }

    @Test
    fun responsesMatchedToQuestionsAreCheckedAndScored() {
        val activity = Robolectric.buildActivity(MatchResponseActivity::class.java,
            SdkB.intent(MatchResponseActivity::class.java, "match_responses.json")).setup().get()
        SdkB.idle()
        match(activity, 0, "answer2")
        // Right after the pick, the wrong response sits in prompt 0's answer space; empty answer
        // spaces are filtered out.
        assertEquals(listOf("At six o'clock."), SdkB.texts(activity, R.id.itemAnswer).filter { it.isNotEmpty() })
        SdkB.idle(1600)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        // After the feedback the wrong response is cleared, so every answer space is empty again.
        assertTrue(SdkB.texts(activity, R.id.itemAnswer).all { it.isEmpty() })
        match(activity, 0, "answer0")
        match(activity, 1, "answer1")
        SdkB.click(activity, R.id.nextButton)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        // There are two prompts and prompt 0 is lost by its wrong first try, so one of two gives
        // 50.
        assertEquals("50", result.getStringExtra("score"))
    }

    @Test
    fun delayedMatchesOfPicturesAreCheckedOnCheck() {
        val activity = Robolectric.buildActivity(TextAndImageActivity::class.java,
            SdkB.intent(TextAndImageActivity::class.java, "match_text_images.json", SdkB.config(delayed = true, paginated = true))).setup().get()
        SdkB.idle()
        match(activity, 0, "answer0")
        match(activity, 1, "answer2")
        // Nothing is checked before Check: both placed words show the same way.
        assertEquals(listOf("a park", "a school"), SdkB.texts(activity, R.id.itemAnswer))
        SdkB.click(activity, R.id.checkButton)
        SdkB.click(activity, R.id.nextButton)
        // answer0 for prompt 0 counts and answer2 for prompt 1 does not, which gives 50 once Check
        // has run.
        assertEquals("50", SdkB.started(activity)!!.getStringExtra("score"))
    }
}
