/*
 * Robolectric tests for the ASR read-and-record and repeat-and-practice activities, opened with
 * readAndRecordAsr.retryCount set to 1. record() clicks the record button, passes the text's bytes
 * to speakInto, advances, and waits until the score label shows. assertColouredByScore then lines
 * up the answer text's colour spans with SdkARoutes.lastScores, a list of word and score pairs,
 * and checks each colour against its score band. The last test calls HelperFunctions.setAnswerText
 * and getAnswerColor directly on hand-built SpeechResponse values to pin the band edges.
 */
package com.veldazo.sdk.interaction.recordingASR

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.advance
import com.veldazo.sdk.interaction.presenterIntent
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.RecordingActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.readAndRecordASR.ReadNRecordActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.repeatAndPracticeASR.RepeatNPracticeActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.TextScore
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.WordScore
import com.veldazo.sdk.interaction.runUntil
import com.veldazo.sdk.interaction.shortMedia
import com.veldazo.sdk.interaction.speakInto
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.SdkARoutes

@RunWith(RobolectricTestRunner::class)
class RecordingActivityASRTest {

    private fun <T : RecordingActivityASR> open(cls: Class<T>, name: String): T {
        shortMedia()
        // Only the readAndRecordAsr section is set, with one retry allowed.
        val config = HelperFunctions.gson.fromJson("""{"readAndRecordAsr": {"retryCount": 1}}""", ConfigurationJson::class.java)
        return Robolectric.buildActivity(cls, presenterIntent(name, config)).setup().get()
    }

    /** Records [voice] for the current item and waits for the scored answer. */
    private fun record(activity: RecordingActivityASR, voice: String) {
        runUntil { activity.findViewById<View>(R.id.customRecordButton).isShown }
        val button = activity.findViewById<RecordButton>(R.id.customRecordButton)
        button.performClick()
        // An empty voice gives a zero-length byte array, which the repeat-and-practice test uses
        // for "nothing said".
        speakInto(button, voice.toByteArray())
        advance(3100)
        runUntil { activity.findViewById<View>(R.id.scoreLabel).isShown }
    }

    /** The colour of each shown word, checked against the band of the score the stand-in gave it. */
    private fun assertColouredByScore(activity: RecordingActivityASR) {
        val text = activity.findViewById<TextView>(R.id.answerText).text as Spanned
        val scores = SdkARoutes.lastScores
        // The spans are sorted by start so that they pair with the scores by position, and the
        // counts must match, so each scored word has exactly one span.
        val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(scores.size, spans.size)
        scores.zip(spans).forEach { (word, span) ->
            val colour = when (word.second) { in 80..100 -> R.color.green_iap; in 60..79 -> R.color.orange_iap; else -> R.color.red_iap }
            assertEquals(word.first, ContextCompat.getColor(activity, colour), span.foregroundColor)
        }
    }

    @Test
    fun readAndRecord_wordsColouredByTheirScores_aWrongWordScoresLower() {
        val activity = open(ReadNRecordActivityASR::class.java, "read_and_record_asr.json")
        record(activity, "I went to the park on Saturday.")
        // Colouring adds spans only, so the plain text still equals the sentence.
        assertEquals("I went to the park on Saturday.", activity.findViewById<TextView>(R.id.answerText).text.toString())
        assertColouredByScore(activity)
        val first = SdkARoutes.lastScores
        // The sentence read exactly gives every word a score of 80 or more, so every span is
        // green.
        assertTrue(first.all { it.second >= 80 })
        assertTrue(activity.findViewById<View>(R.id.playOwnButton).isShown)

        assertTrue(activity.findViewById<View>(R.id.retryButton).isShown)
        activity.findViewById<View>(R.id.retryButton).performClick()
        // The second reading says "bark" for "park" and drops the full stop. The "park" entry must
        // then score under 60 (red), and the total over all words must fall below the first
        // reading's total.
        record(activity, "I went to the bark on Saturday")
        assertColouredByScore(activity)
        assertTrue(SdkARoutes.lastScores.single { it.first == "park" }.second < 60)
        assertTrue(SdkARoutes.lastScores.sumOf { it.second } < first.sumOf { it.second })
        // After one retry the allowance is used up, so the retry button is hidden.
        assertTrue(!activity.findViewById<View>(R.id.retryButton).isShown)
    }

    @Test
    fun repeatAndPractice_scoredAfterListening_nothingSaidScoresZero() {
        val activity = open(RepeatNPracticeActivityASR::class.java, "repeat_from_audio_asr.json")
        record(activity, "")
        assertColouredByScore(activity)
        // Silence still yields a score for every word, and each score is 0, so every word is
        // coloured red.
        assertTrue(SdkARoutes.lastScores.isNotEmpty() && SdkARoutes.lastScores.all { it.second == 0 })
    }

    /** Words: 80-100 green, 60-79 orange, 0-59 red; the overall rating takes the same bands from the text's score. */
    @Test
    fun colourBandsOfTheWordsAndTheOverallRating() {
        val context = RuntimeEnvironment.getApplication()
        // response(total, words) builds a SpeechResponse whose TextScore has the given total and
        // one WordScore per score, named w0, w1, and so on. For example, response(70, 100, 80, 79,
        // 60, 59, 0) has six words.
        fun response(total: Int, vararg words: Int) = SpeechResponse(TextScore("", total, words.mapIndexed { i, s -> WordScore("w$i", null, s) }))
        val view = TextView(context)
        // The word scores sit on both edges of each band: 100 and 80 green, 79 and 60 orange, 59
        // and 0 red.
        HelperFunctions.setAnswerText(context, view, response(70, 100, 80, 79, 60, 59, 0))
        val text = view.text as Spanned
        val (green, orange, red) = listOf(R.color.green_iap, R.color.orange_iap, R.color.red_iap).map { ContextCompat.getColor(context, it) }
        assertEquals(listOf(green, green, orange, orange, red, red),
            text.getSpans(0, text.length, ForegroundColorSpan::class.java).sortedBy { text.getSpanStart(it) }.map { it.foregroundColor })
        // getAnswerColor goes by the text's total score, so response(it) has no words, and each
        // total maps to "good", "ok" or "bad" at the same band edges.
        assertEquals(listOf("good", "good", "ok", "ok", "bad", "bad"), listOf(100, 80, 79, 60, 59, 0).map { HelperFunctions.getAnswerColor(response(it)) })
    }
}
