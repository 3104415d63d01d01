/*
 * A Robolectric test that drives ConversationASRActivity from conversation_asr.json through its
 * stages and records each distinct stage it sees while polling. It answers twice by clicking the
 * record button and feeding bytes through speakInto: first a sentence, then an empty answer. In
 * PRACTICE it checks the coloured student line and the two scores. In CONVERSATION it plays all
 * and clicks next, then checks the stage order and that EmptyActivity starts.
 */
package com.veldazo.sdk.interaction.recordingASR

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.advance
import com.veldazo.sdk.interaction.presenterIntent
import com.veldazo.sdk.interaction.recordingASR.conversationASR.view.ConversationASRActivity
import com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel.ConversationASRViewModel.Stage
import com.veldazo.sdk.interaction.runUntil
import com.veldazo.sdk.interaction.shortMedia
import com.veldazo.sdk.interaction.speakInto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationASRActivityTest {

    @Test
    fun stagesInOrder_studentLinesScoredAndShownColoured_nothingSaidScoresZero() {
        shortMedia()
        val activity = Robolectric.buildActivity(ConversationASRActivity::class.java,
            presenterIntent("conversation_asr.json")).setup().get()
        val stages = mutableListOf<Stage?>()
        // Each call reads the view model's stage and appends it only when it differs from the last
        // entry, so stages keeps the order seen across the polls.
        fun stage() = activity.viewModel.interactionStage.also { if (stages.lastOrNull() != it) stages.add(it) }
        fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true

        runUntil(20_000) { stage() == Stage.RESPOND && shown(R.id.customRecordButton) }
        repeat(2) { line ->
            runUntil(20_000) { shown(R.id.customRecordButton) }
            val button = activity.findViewById<RecordButton>(R.id.customRecordButton)
            button.performClick()
            speakInto(button, listOf("I went to the park with my friends.", "")[line].toByteArray())
            advance(3100)
            runUntil { activity.viewModel.responses.size == line + 1 }
        }

        runUntil(20_000) { stage() == Stage.PRACTICE && shown(R.id.nextButton) }
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Adapter position 1 is read as the first student line; its text must be a Spanned with at
        // least one ForegroundColorSpan.
        val studentLine = rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.lineText).text
        assertTrue((studentLine as Spanned).getSpans(0, studentLine.length, ForegroundColorSpan::class.java).isNotEmpty())
        // Indexes 1 and 3 of responses hold the two answers: the spoken sentence must score at
        // least 80 and the empty answer exactly 0.
        assertTrue(activity.viewModel.responses[1]!!.textScore.qualityScore >= 80)
        assertEquals(0, activity.viewModel.responses[3]!!.textScore.qualityScore)
        // PRACTICE takes two next clicks, with a wait for the button between them, before
        // CONVERSATION.
        activity.findViewById<View>(R.id.nextButton).performClick()
        runUntil { shown(R.id.nextButton) }
        activity.findViewById<View>(R.id.nextButton).performClick()

        runUntil { stage() == Stage.CONVERSATION && shown(R.id.playAllButton) }
        activity.findViewById<View>(R.id.playAllButton).performClick()
        runUntil { shown(R.id.nextButton) }
        activity.findViewById<View>(R.id.nextButton).performClick()
        runUntil { activity.isFinishing }
        advance()
        // After dropping nulls and repeats, the observed stages must be exactly LISTEN, RESPOND,
        // PRACTICE, CONVERSATION.
        assertEquals(listOf(Stage.LISTEN, Stage.RESPOND, Stage.PRACTICE, Stage.CONVERSATION), stages.filterNotNull().distinct())
        assertEquals(EmptyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
