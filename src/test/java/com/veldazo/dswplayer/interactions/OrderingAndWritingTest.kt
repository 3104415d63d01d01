/*
 * Runs the ordering, short-answer and essay interactions under Robolectric through the
 * InteractionPlayer helpers. Each test taps or types on the real views and then checks three
 * things: what the screen shows, the stored interaction record through interaction(), and its
 * answer list through answers() or the saved result through saved(). Typing is always followed by
 * settle() before the check button is tapped. The restore tests leave the player or save a result,
 * then reopen with fresh = false. They expect the earlier order, text, attempt count and lock
 * state to come back.
 */
package com.veldazo.dswplayer.interactions

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import com.veldazo.dswplayer.interactions.InteractionPlayer.answers
import com.veldazo.dswplayer.interactions.InteractionPlayer.interaction
import com.veldazo.dswplayer.interactions.InteractionPlayer.open
import com.veldazo.dswplayer.interactions.InteractionPlayer.saved
import com.veldazo.dswplayer.interactions.InteractionPlayer.settle
import com.veldazo.dswplayer.interactions.InteractionPlayer.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class OrderingAndWritingTest {

    @Test
    fun orderingParagraphsAreMovedCheckedScoredAndSaved() {
        val player = open(6)
        val root = player.fragment.requireView()
        val list = root.findViewById<View>(R.id.orderingRecyclerView)
        // This first check happens before any move, and its states show the starting order p1, p3,
        // p2, p4, with the middle two out of place. Because the check is wrong, the interaction is
        // still not completed afterwards.
        tap(root.findViewById(R.id.checkButtonTextView))
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
        assertEquals(listOf("p1" to "true", "p3" to "false", "p2" to "false", "p4" to "true"),
            (0 until 4).map { answers("dsw-act-ordering").getJSONObject(it).let { a -> a.getString("key") to a.getString("state") } })
        assertFalse(interaction("dsw-act-ordering").getBoolean("completed"))

        // These two taps together produce the order that the next assertion expects: first the
        // misplaced line, then the one labelled Answer1.
        tap(list.labelled("Yes, a coffee, please."))
        tap(list.labelled("Answer1"))
        assertEquals(listOf("Hello, can I help you?", "Yes, a coffee, please.", "Sure. Small or large?", "Large, please."), list.texts())
        // This second check is made on the right order, so it completes the interaction, stores a
        // score of 100 and shows the next button.
        tap(root.findViewById(R.id.checkButtonTextView))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.inclNextButtonLayout).visibility)
        assertEquals(true, interaction("dsw-act-ordering").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-ordering")!!.getDouble("score"), 0.0)
    }

    @Test
    fun shortAnswersAreSavedLockedAndShowTheModelAnswers() {
        val player = open(7)
        val root = player.fragment.requireView()
        // The first field comes prefilled, so only the other two are typed. All three answers are
        // then expected in field order.
        assertEquals("My name is Anna.", (root.labelled("typeIn0") as EditText).text.toString())
        (root.labelled("typeIn1") as EditText).setText("I live in Rome.")
        (root.labelled("typeIn2") as EditText).setText("I swim.")
        settle()
        tap(root.labelled("checkAnswer"))
        assertEquals(true, interaction("dsw-act-short").getBoolean("completed"))
        // Unlike the ordering result, a short-answer result is saved with no score key at all.
        assertFalse(saved("dsw-act-short")!!.has("score"))
        assertEquals(listOf("My name is Anna.", "I live in Rome.", "I swim."),
            (0 until 3).map { answers("dsw-act-short").getJSONObject(it).getString("answer") })
        assertFalse(root.labelled("typeIn1").isEnabled)
        // After a check, the solution button shows the model answers, and one of their texts is
        // enough to find them.
        tap(root.findViewById(R.id.solutionButton))
        assertTrue(root.withLabel("I live in Madrid.").isNotEmpty())
    }

    @Test
    fun essayIsSavedLockedAndShowsTheModelAnswer() {
        val player = open(8)
        val root = player.fragment.requireView()
        root.findViewById<EditText>(R.id.TypedText).setText("I get up at eight and walk to work.")
        settle()
        tap(root.labelled("checkAnswer"))
        assertEquals(true, interaction("dsw-act-essay").getBoolean("completed"))
        assertEquals("I get up at eight and walk to work.", answers("dsw-act-essay").getJSONObject(0).getString("answer"))
        assertFalse(root.findViewById<EditText>(R.id.TypedText).isEnabled)
        tap(root.findViewById(R.id.solutionButton))
        assertTrue(root.findViewById<TextView>(R.id.ModelAns).text.startsWith("I get up at seven."))
    }

    @Test
    fun essayRestoresASavedResultWithoutAnAnswer() {
        open(8)
        var stored = false
        // Saves an essay result directly, with two checks, not completed and no answer text. It
        // then waits for the success callback; the failure callback does nothing.
        LessonFlow.saveActivityResultByStudentId(ActivityResults(8, "dsw-act-essay", "4101", 10, listOf(Interaction(checkAnswerCount = 2, isCompleted = false)), 0, "u1001"),
            { stored = true }, { _, _ -> })
        idleUntil { stored }
        // On reopening, the essay box should be empty because the saved interaction has no answer.
        // The count should read 2, which comes from checkAnswerCount.
        val root = open(8, fresh = false).fragment.requireView()
        assertEquals("", root.findViewById<EditText>(R.id.TypedText).text.toString())
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
    }

    /**
     * Leaves the player with Back and returns only once the activity is finishing, so the stored
     * answers can be read straight after.
     */
    private fun leave(player: MainActivityPlayer) {
        player.onBackPressed()
        idleUntil { player.isFinishing }
    }

    @Test
    fun orderingIsRestoredWithItsOrderAndAttempts() {
        var player = open(6)
        var root = player.fragment.requireView()
        tap(root.findViewById(R.id.checkButtonTextView))
        val list = root.findViewById<View>(R.id.orderingRecyclerView)
        tap(list.labelled("Yes, a coffee, please."))
        tap(list.labelled("Answer1"))
        leave(player)
        // The player is left after the move but before a second check. The second entry is stored
        // as updated, while the third keeps false from the first check.
        assertEquals(listOf("true", "updated", "false", "true"), (0 until 4).map { answers("dsw-act-ordering").getJSONObject(it).getString("state") })

        // On reopening, the moved order and the count must be rebuilt, and a single further check
        // then completes the interaction with a score of 100.
        player = open(6, fresh = false)
        root = player.fragment.requireView()
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
        assertEquals(listOf("Hello, can I help you?", "Yes, a coffee, please.", "Sure. Small or large?", "Large, please."),
            root.findViewById<View>(R.id.orderingRecyclerView).texts())
        tap(root.findViewById(R.id.checkButtonTextView))
        assertEquals(true, interaction("dsw-act-ordering").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-ordering")!!.getDouble("score"), 0.0)
    }

    @Test
    fun writtenAnswersComeBackOpenUntilCheckedAndLockedAfter() {
        var player = open(7)
        (player.fragment.requireView().labelled("typeIn1") as EditText).setText("I live in Rome.")
        leave(player)
        // Text that was typed but never checked leaves the interaction open, so the reopened field
        // holds that text and can still be edited.
        assertFalse(interaction("dsw-act-short").getBoolean("completed"))
        player = open(7, fresh = false)
        val input = player.fragment.requireView().labelled("typeIn1") as EditText
        assertEquals("I live in Rome." to true, input.text.toString() to input.isEnabled)

        // The essay is checked and then reopened. Its text comes back disabled, and the next
        // button is shown.
        player = open(8, fresh = false)
        player.fragment.requireView().findViewById<EditText>(R.id.TypedText).setText("I work at home.")
        settle()
        tap(player.fragment.requireView().labelled("checkAnswer"))
        player = open(8, fresh = false)
        val root = player.fragment.requireView()
        assertEquals("I work at home." to false, root.findViewById<EditText>(R.id.TypedText).let { it.text.toString() to it.isEnabled })
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.inclNextButtonLayout).visibility)
    }
}
