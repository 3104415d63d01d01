/*
 * Tests of the flash-card quiz, where each card is answered by swiping the CardStack right for
 * true or left for false. open and awaitCard hold each test until the stack is enabled, which
 * happens once the card's picture has loaded. answer swipes and waits for the reveal; next presses
 * Next. The final score is read from the "score" string extra of the Intent that starts
 * ResultActivity.
 */
package com.veldazo.sdk.interaction

import android.view.View
import android.widget.TextView
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.flashCards.quiz.view.QuizActivity
import com.veldazo.sdk.utils.customview.CardStack
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class QuizTest {

    @Before
    fun setUp() = SdkB.start()

    private fun open(): QuizActivity {
        val activity = Robolectric.buildActivity(QuizActivity::class.java, SdkB.intent(QuizActivity::class.java, "quiz.json")).setup().get()
        // The stack stays disabled until the picture arrives, so every test begins on a card that
        // can be swiped.
        awaitCard(activity)
        return activity
    }

    /** Waits until the card's picture is downloaded and the card can be swiped. */
    private fun awaitCard(activity: QuizActivity) = idleUntil { activity.findViewById<CardStack>(R.id.cardStack).isEnabled }

    /**
     * The question text names the card on top, which tells the tests which card is shown.
     */
    private fun card(activity: QuizActivity) = activity.findViewById<TextView>(R.id.questionContentId).text.toString()

    /** Swipes the card right ("true") or left ("false") and lets the answer be revealed. */
    private fun answer(activity: QuizActivity, isTrue: Boolean) {
        // A positive dx drags the finger to the right, which answers "true"; a negative dx drags
        // left.
        SdkB.swipe(activity.findViewById(R.id.cardStack), if (isTrue) 400f else -400f)
        // Two seconds let the swipe animation and the revealed answer settle before Next is looked
        // at.
        SdkB.idle(2000)
    }

    private fun next(activity: QuizActivity) {
        SdkB.click(activity, R.id.nextButton)
        SdkB.idle(500)
    }

    @Test
    fun swipedAnswersAreCheckedAndScored() {
        val activity = open()
        assertEquals("card_1", card(activity))
        answer(activity, true)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nextButton).visibility)
        next(activity)
        awaitCard(activity)
        assertEquals("card_2", card(activity))
        answer(activity, true)
        next(activity)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        // card_1 is true and card_2 is false, as the skip test shows. Answering true to both gets
        // 1 of 2 right, so the score is "50".
        assertEquals("50", result.getStringExtra("score"))
    }

    @Test
    fun skippedCardComesBackAfterTheOthers() {
        val activity = open()
        // Skipping sends card_1 behind the rest, so card_2 comes up first and card_1 returns after
        // it.
        SdkB.click(activity, R.id.skipButton)
        SdkB.idle(500)
        awaitCard(activity)
        assertEquals("card_2", card(activity))
        answer(activity, false)
        next(activity)
        awaitCard(activity)
        assertEquals("card_1", card(activity))
        answer(activity, true)
        next(activity)
        // Both answers are right, so the score is "100". The skip did not lower it.
        assertEquals("100", SdkB.started(activity)!!.getStringExtra("score"))
    }

    @Test
    fun cardAdvancesByItselfFiveSecondsAfterTheAnswer() {
        val activity = open()
        answer(activity, false)
        // 5500 ms passes the five-second auto-advance with half a second to spare, and no Next is
        // pressed.
        SdkB.idle(5500)
        awaitCard(activity)
        assertEquals("card_2", card(activity))
    }
}
