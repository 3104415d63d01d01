/*
 * Tests the place-a-word screen over two sentences from place_word.json. place opens the word
 * panel, taps an option by tag and drops it on a slot tag: either a right slot such as answer0 or
 * another slot such as mark0. The first test checks each sentence as it is placed. The second uses
 * delayed checking with Check, where a distractor counts as wrong.
 */
package com.veldazo.sdk.interaction

import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.view.PlaceWordActivity
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceWordTest {

    @Before
    fun setUp() = SdkB.start()

    private fun open(config: ConfigurationJson = SdkB.config()): PlaceWordActivity {
        val activity = Robolectric.buildActivity(PlaceWordActivity::class.java, SdkB.intent(PlaceWordActivity::class.java, "place_word.json", config)).setup().get()
        SdkB.idle()
        return activity
    }

    /** Opens the word panel, picks [option] and taps the slot [slot] of the sentence. */
    private fun place(activity: PlaceWordActivity, option: String, slot: String) {
        SdkB.click(activity, R.id.choiceContainer)
        SdkB.tap(activity, option)
        SdkB.tap(activity, slot)
    }

    @Test
    fun wordPlacedInEachSentenceIsCheckedAndScored() {
        val activity = open()
        place(activity, "answerOption0", "answer0")
        SdkB.idle(1600)
        // answerOption0 on answer0 is right in the first sentence and shows "always" as correct.
        assertEquals(listOf("always"), SdkB.texts(activity, R.id.correctTextView))
        SdkB.click(activity, R.id.nextButton)
        // In the second sentence the same option dropped on mark0 is in the wrong place, so it
        // shows as wrong with feedback.
        place(activity, "answerOption0", "mark0")
        SdkB.idle(1600)
        assertEquals(listOf("often"), SdkB.texts(activity, R.id.wrongTextView))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        SdkB.click(activity, R.id.nextButton)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        // One of two sentences right gives 50.
        assertEquals("50", result.getStringExtra("score"))
    }

    @Test
    fun distractorIsWrongAndDelayedPlacementIsCheckedOnCheck() {
        val activity = open(SdkB.config(delayed = true, paginated = true))
        place(activity, "distractor0", "answer0")
        // Not checked yet: the word only sits in the slot, and may be moved by a long press.
        assertEquals(listOf("yesterday"), SdkB.texts(activity, R.id.optionTextView))
        SdkB.idle(1000)
        SdkB.click(activity, R.id.checkButton)
        SdkB.idle(1600)
        // Only after Check is the distractor shown as wrong.
        assertEquals(listOf("yesterday"), SdkB.texts(activity, R.id.wrongTextView))
        SdkB.click(activity, R.id.nextButton)
        place(activity, "answerOption0", "answer0")
        SdkB.idle(1000)
        SdkB.click(activity, R.id.checkButton)
        SdkB.idle(1600)
        SdkB.click(activity, R.id.nextButton)
        // The first sentence is lost to the distractor and the second is right, which gives 50.
        assertEquals("50", SdkB.started(activity)!!.getStringExtra("score"))
    }
}
