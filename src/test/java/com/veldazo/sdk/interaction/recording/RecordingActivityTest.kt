/*
 * Robolectric tests for the read-and-record and repeat-and-practice recording activities, each
 * opened through open() with a configuration that allows one retry. record() is the shared step:
 * it waits for the record button, clicks it, advances, and waits until the next button shows. The
 * read-and-record test goes through two items, retries the first once, and ends on EmptyActivity.
 * The repeat-and-practice test checks that the record button stays hidden while the question image
 * is already shown, and checks the subtitle after recording.
 */
package com.veldazo.sdk.interaction.recording

import android.view.View
import android.widget.TextView
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.advance
import com.veldazo.sdk.interaction.presenterIntent
import com.veldazo.sdk.interaction.recording.readNRepeat.view.RecordingActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.view.readAndRecord.ReadNRecordActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.view.repeatAndPractice.RepeatNPracticeActivity
import com.veldazo.sdk.interaction.runUntil
import com.veldazo.sdk.interaction.shortMedia
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingActivityTest {

    /**
     * Gson parses the JSON into ConfigurationJson, with retryCount 1 in both sections, so the
     * retry button shows after the first recording and is gone after one retry.
     */
    private val retryOnce = HelperFunctions.gson.fromJson(
        """{"readAndRecord": {"retryCount": 1}, "repeatFromAudio": {"retryCount": 1}}""", ConfigurationJson::class.java)

    /**
     * The bound T : RecordingActivity lets the tests reach viewModel and views on either subclass,
     * and shortMedia() runs before every build.
     */
    private fun <T : RecordingActivity> open(cls: Class<T>, name: String): T {
        shortMedia()
        return Robolectric.buildActivity(cls, presenterIntent(name, retryOnce)).setup().get()
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so a view
     * inside a hidden parent counts as not shown.
     */
    private fun shown(activity: RecordingActivity, id: Int) = activity.findViewById<View>(id).isShown

    /** Records the current item and waits for the comparison to end. */
    private fun record(activity: RecordingActivity) {
        runUntil { shown(activity, R.id.customRecordButton) }
        activity.findViewById<RecordButton>(R.id.customRecordButton).performClick()
        // The advance call sits between the click and the wait, and the next button showing marks
        // the end of one record-and-compare round.
        advance(3100)
        runUntil { shown(activity, R.id.nextButton) }
    }

    @Test
    fun readAndRecord_recordsComparesRetriesOnceThenGoesOn() {
        val activity = open(ReadNRecordActivity::class.java, "read_and_record.json")
        runUntil { shown(activity, R.id.answerText) }
        assertEquals("I went to the park on Saturday.", activity.findViewById<TextView>(R.id.answerText).text.toString())
        // The header "1/2" means read_and_record.json holds two items.
        assertEquals("1/2", activity.findViewById<TextView>(R.id.headerPagination).text.toString())

        record(activity)
        // The first question's recording is saved under a path holding "/read_and_record/".
        assertTrue(activity.viewModel.questions[0].recordedAudioPath.contains("/read_and_record/"))
        assertTrue(shown(activity, R.id.retryButton))
        activity.findViewById<View>(R.id.retryButton).performClick()
        record(activity)
        // With retryCount 1, one retry uses up the allowance, so after the second recording the
        // retry button is hidden.
        assertFalse(shown(activity, R.id.retryButton))

        activity.findViewById<View>(R.id.nextButton).performClick()
        // The test waits for "2/2" so the next record() call acts on the second item and not on
        // the first item's button.
        runUntil { activity.findViewById<TextView>(R.id.headerPagination).text.toString() == "2/2" }
        record(activity)
        activity.findViewById<View>(R.id.nextButton).performClick()
        // After the last next click, advance() comes before checking that the activity is
        // finishing and that EmptyActivity was started.
        advance()
        assertTrue(activity.isFinishing)
        assertEquals(EmptyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun repeatAndPractice_playsTheModelBeforeTheRecordButton() {
        val activity = open(RepeatNPracticeActivity::class.java, "repeat_from_audio.json")
        runUntil { shown(activity, R.id.questionImage) }
        // The image already shows while the record button is still hidden; the button appears only
        // later, together with the answer text.
        assertFalse(shown(activity, R.id.customRecordButton))
        runUntil { shown(activity, R.id.customRecordButton) }
        assertTrue(shown(activity, R.id.answerText))
        record(activity)
        assertEquals(activity.getString(R.string.recording_phase_done), activity.findViewById<TextView>(R.id.subtitle).text.toString())
    }
}
