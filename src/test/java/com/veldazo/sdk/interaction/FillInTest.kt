/*
 * Checks the typed-gap exercise from fill_in.json, which has two gaps; each gap is filled by
 * tapping it and typing into a dialog. One test checks on the Check button and the other uses
 * delayed mode, where Next validates. Scores are read from the score extra of the started intent.
 */
package com.veldazo.sdk.interaction

import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.fillIn.view.FillInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FillInTest {

    @Test
    fun typedGapsAreCheckedRevealedAndScored() {
        SdkB.start()
        val activity = Robolectric.buildActivity(FillInActivity::class.java, SdkB.intent(FillInActivity::class.java, "fill_in.json")).setup().get()
        SdkB.idle()
        SdkB.tap(activity, "typeIn0")
        SdkB.typeInDialog("Is")
        SdkB.tap(activity, "typeIn1")
        SdkB.typeInDialog("was")
        SdkB.idle(1000)
        SdkB.click(activity, R.id.checkButton)
        SdkB.idle(2000)
        // Gap 0 "Is" shows as right and gap 1 "was" as wrong, so one of two gaps scores 50 below.
        assertEquals(listOf("Is"), SdkB.texts(activity, R.id.correctTextView))
        assertEquals(listOf("was"), SdkB.texts(activity, R.id.wrongTextView))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        SdkB.click(activity, R.id.nextButton)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        assertEquals("50", result.getStringExtra("score"))
    }

    @Test
    fun delayedModeValidatesOnNextAndAcceptsAnyListedAnswer() {
        SdkB.start()
        val intent = SdkB.intent(FillInActivity::class.java, "fill_in.json", SdkB.config(delayed = true))
        val activity = Robolectric.buildActivity(FillInActivity::class.java, intent).setup().get()
        SdkB.idle()
        SdkB.tap(activity, "typeIn0")
        // Lowercase "is" and "'m" both count here, so the same two gaps score 100.
        SdkB.typeInDialog("is")
        SdkB.tap(activity, "typeIn1")
        SdkB.typeInDialog("'m")
        SdkB.idle(1000)
        // In delayed mode the Check bar is hidden, and Next both validates and moves on.
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.checkButtonLayout).visibility)
        SdkB.click(activity, R.id.nextButton)
        assertEquals("100", SdkB.started(activity)!!.getStringExtra("score"))
    }
}
