/*
 * Runs the three flash-card screens, typed, recalled by speech and pronounced, each over a
 * two-card JSON deck. open builds and settles the activity, each answer is followed by next, and
 * score asserts that the last Next started ResultActivity and returns its score extra. Spoken
 * answers go through say, which supplies the microphone's part by writing the words into the file
 * RecordButton records to, between its start and stop clicks.
 */
package com.veldazo.sdk.interaction

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.flashCards.presentPronounce.view.PresentPronounceActivity
import com.veldazo.sdk.interaction.flashCards.retrieveASR.view.RetrieveASRActivity
import com.veldazo.sdk.interaction.flashCards.typeIn.view.TypeInActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlashCardsTest {

    @Before
    fun setUp() = SdkB.start()

    private fun <T : Activity> open(cls: Class<T>, file: String): T {
        val activity = Robolectric.buildActivity(cls, SdkB.intent(cls, file)).setup().get()
        SdkB.idle()
        return activity
    }

    /** Records the word: the microphone's part is the recording's content, the words said, [voice]. */
    private fun say(activity: Activity, voice: String) {
        val button = activity.findViewById<RecordButton>(R.id.customRecordButton)
        button.performClick()
        // Reads RecordButton's private outputPath field by reflection after the first click.
        // Renaming that field makes this throw NoSuchFieldException, and the cast needs the field
        // to be a String.
        val path = RecordButton::class.java.getDeclaredField("outputPath").apply { isAccessible = true }.get(button) as String
        // Whatever is written here is what the recording holds when the second click stops it.
        File(path).writeText(voice)
        button.performClick()
        // Waits until Next is visible, so the caller's next step does not tap a hidden button.
        idleUntil { activity.findViewById<View>(R.id.nextButton).visibility == View.VISIBLE }
    }

    private fun next(activity: Activity) = SdkB.click(activity, R.id.nextButton)

    private fun score(activity: Activity): String? {
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        // This is null if the result intent carries no score extra.
        return result.getStringExtra("score")
    }

    @Test
    fun typedWordsAreCheckedAndScored() {
        val activity = open(TypeInActivity::class.java, "flashcards_type_in.json")
        // "Park!" is accepted for the word "park": the card shows "park" and the result is
        // coloured as correct.
        activity.findViewById<EditText>(R.id.answerInput).setText("Park!")
        SdkB.click(activity, R.id.checkAnswerButton)
        assertEquals("park", activity.findViewById<TextView>(R.id.cardWord).text.toString())
        assertEquals(activity.getColor(R.color.correct_sdkb), activity.findViewById<TextView>(R.id.cardResult).currentTextColor)
        next(activity)
        activity.findViewById<EditText>(R.id.answerInput).setText("gras")
        SdkB.click(activity, R.id.checkAnswerButton)
        assertEquals(activity.getColor(R.color.wrong_sdkb), activity.findViewById<TextView>(R.id.cardResult).currentTextColor)
        next(activity)
        // One of two cards right gives 50.
        assertEquals("50", score(activity))
    }

    @Test
    fun spokenWordsAreScoredBySpeech() {
        val activity = open(RetrieveASRActivity::class.java, "flashcards_retrieve_asr.json")
        // The word stays hidden until something is said; then it is shown along with what was
        // heard.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.cardWord).visibility)
        say(activity, "park")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardWord).visibility)
        assertEquals("park", activity.findViewById<TextView>(R.id.cardResult).text.toString())
        next(activity)
        say(activity, "glass")
        next(activity)
        assertEquals("50", score(activity))
    }

    @Test
    fun pronouncedWordsWithABadScoreCountWrong() {
        val activity = open(PresentPronounceActivity::class.java, "flashcards_present_pronounce_asr.json")
        assertEquals("park", activity.findViewById<TextView>(R.id.cardWord).text.toString())
        say(activity, "park")
        next(activity)
        // An empty recording makes the second card count wrong, so one of two cards scores 50.
        say(activity, "")
        next(activity)
        assertEquals("50", score(activity))
    }
}
