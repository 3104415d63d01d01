/*
 * Robolectric tests for the three drag-style activities of the level 4 lesson, opened with
 * InteractionPlayer.open at index 3 (categorise), 4 (pool into gaps) and 5 (matching). Words are
 * placed by tapping a source and then a target, after which the test checks and reads back what
 * the server stored for student u1001: each answer's state, the remaining check count, the
 * completed flag and the score. Each tap waits until the save it starts has been answered, so
 * saved() always returns the latest save. The restore tests call open again with fresh = false, so
 * the server keeps the earlier save and the rebuilt fragment fills itself from it.
 */
package com.veldazo.dswplayer.interactions

import android.view.View
import android.widget.TextView
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.interactions.InteractionPlayer.answers
import com.veldazo.dswplayer.interactions.InteractionPlayer.interaction
import com.veldazo.dswplayer.interactions.InteractionPlayer.open
import com.veldazo.dswplayer.interactions.InteractionPlayer.saved
import com.veldazo.dswplayer.interactions.InteractionPlayer.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DragAndMatchTest {

    @Test
    fun categoriseWordsArePlacedCheckedScoredAndSaved() {
        val player = open(3)
        val root = player.fragment.requireView()
        val bank = root.findViewById<View>(R.id.wordbankRecyclerView)
        // Tapping a bank word and then a container moves the word there, which stands in for
        // dragging it.
        fun place(word: String, category: Int) {
            tap(bank.labelled(word))
            tap(root.labelled("container$category"))
        }
        place("apple", 0)
        place("tea", 1)
        place("milk", 0)
        place("juice", 1)
        // The bottom sheet stays hidden until the answer is checked.
        assertEquals(View.GONE, root.findViewById<View>(R.id.bottomSheetCoordinatorLayout).visibility)
        tap(root.labelled("checkAnswer"))
        // The counter holds the checks left; after one check it reads 2, and the same number is
        // saved as checkAnswerCount.
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
        val food = answers("dsw-act-categorise").getJSONObject(0).getJSONArray("categoryAnswers")
        // bread is already in the first container when the activity opens, as the restore test
        // below shows; milk is the one wrong word in the food list.
        assertEquals(listOf("bread" to "true", "apple" to "true", "milk" to "false"),
            (0 until food.length()).map { food.getJSONObject(it).let { a -> a.getString("answer") to a.getString("state") } })
        assertFalse(interaction("dsw-act-categorise").getBoolean("completed"))

        // Tapping a placed word and then another container moves it, and the word lands at the end
        // of that container's list.
        tap(root.labelled("container0").labelled("milk"))
        tap(root.labelled("container1"))
        assertEquals(listOf("tea", "juice", "milk"), root.labelled("container1").texts())
        tap(root.labelled("checkAnswer"))
        // With every word in place, the second check shows the solution and Next, completes the
        // interaction and saves a score of 100.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.solutionNextButtonLayout).visibility)
        assertEquals(true, interaction("dsw-act-categorise").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-categorise")!!.getDouble("score"), 0.0)
    }

    @Test
    fun poolIntoGapsWordsArePlacedCheckedScoredAndSaved() {
        val player = open(4)
        val root = player.fragment.requireView()
        val bank = root.findViewById<View>(R.id.wordbankRecyclerView)
        val gaps = root.findViewById<View>(R.id.pool_into_gaps_view)
        tap(bank.labelled("eat"))
        tap(gaps.labelled("question1"))
        tap(bank.labelled("have"))
        tap(gaps.labelled("question2"))
        tap(root.findViewById(R.id.checkAnswerLayout))
        assertEquals("2", root.findViewById<TextView>(R.id.countNumber).text.toString())
        // The first of the three answers, get, is already right; eat in gap 1 and have in gap 2
        // are both wrong.
        assertEquals(listOf("get" to "true", "eat" to "false", "have" to "false"),
            (0 until 3).map { answers("dsw-act-pool").getJSONObject(it).let { a -> a.getString("answer") to a.getString("state") } })

        // Tapping a word in a gap sends it back to the bank, so the two words can be swapped: have
        // into gap 1 and eat into gap 2.
        tap(gaps.labelled("eat"))
        tap(gaps.labelled("have"))
        tap(bank.labelled("have"))
        tap(gaps.labelled("question1"))
        tap(bank.labelled("eat"))
        tap(gaps.labelled("question2"))
        tap(root.findViewById(R.id.checkAnswerLayout))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.include_next_Button_Layout).visibility)
        assertEquals(true, interaction("dsw-act-pool").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-pool")!!.getDouble("score"), 0.0)
    }

    @Test
    fun matchingSentencesAreMatchedCheckedScoredAndSaved() {
        val player = open(5)
        val root = player.fragment.requireView()
        // Before any match is made, the check button carries the faded content description.
        assertEquals("checkAnswerFaded", root.findViewById<View>(R.id.checkButtonTextView).contentDescription)
        tap(root.labelled("Answer1"))
        tap(root.labelled("Answer1"))
        tap(root.labelled("Answer2"))
        tap(root.labelled("Answer2"))
        tap(root.labelled("checkAnswer"))
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
        // Entry 1 holds the right-hand column; its segment keys after the first check are m1
        // right, m3 wrong and m2 wrong.
        val right = answers("dsw-act-matching").getJSONObject(1).getJSONArray("segment")
        assertEquals(listOf("m1" to "true", "m3" to "false", "m2" to "false"),
            (0 until 3).map { right.getJSONObject(it).let { s -> s.getString("key") to s.getString("state") } })

        // Tapping one answer and then another swaps them, so Answer1 now reads the sentence that
        // was second.
        tap(root.labelled("Answer1"))
        tap(root.labelled("Answer2"))
        assertEquals("I'm from Brazil.", (root.labelled("Answer1") as TextView).text.toString())
        tap(root.labelled("checkAnswer"))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.include_next_Button_Layout).visibility)
        assertEquals(true, interaction("dsw-act-matching").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-matching")!!.getDouble("score"), 0.0)
    }

    @Test
    fun categoriseIsNotRightWhileACategoryLacksWordsAndIsRestored() {
        var root = open(3).fragment.requireView()
        fun place(word: String, category: Int) {
            tap(root.findViewById<View>(R.id.wordbankRecyclerView).labelled(word))
            tap(root.labelled("container$category"))
        }
        place("apple", 0)
        place("tea", 1)
        // juice stays in the bank, so the second category lacks a word and the check leaves the
        // interaction incomplete.
        place("milk", 1)
        tap(root.findViewById(R.id.checkButtonTextView))
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
        assertFalse(interaction("dsw-act-categorise").getBoolean("completed"))

        // Reopened without a fresh server, the containers, the bank and the count of 2 checks left
        // all come back from the saved result.
        root = open(3, fresh = false).fragment.requireView()
        assertEquals(listOf("bread", "apple"), root.labelled("container0").texts())
        assertEquals(listOf("tea", "milk"), root.labelled("container1").texts())
        assertEquals(listOf("juice"), root.findViewById<View>(R.id.wordbankRecyclerView).texts())
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
        // Placing the last word makes the categories right on the next check.
        place("juice", 1)
        tap(root.labelled("checkAnswer"))
        assertEquals(true, interaction("dsw-act-categorise").getBoolean("completed"))
    }

    @Test
    fun poolIntoGapsTakesEveryAlternativeAndIsRestored() {
        var root = open(4).fragment.requireView()
        fun place(word: String, gap: Int) {
            tap(root.findViewById<View>(R.id.wordbankRecyclerView).labelled(word))
            tap(root.findViewById<View>(R.id.pool_into_gaps_view).labelled("question$gap"))
        }
        // take is accepted in gap 1 as well as have, so entry 1 is right and entry 2, have in gap
        // 2, is wrong.
        place("take", 1)
        place("have", 2)
        tap(root.findViewById(R.id.checkAnswerLayout))
        assertEquals(listOf("true", "false"), (1..2).map { answers("dsw-act-pool").getJSONObject(it).getString("state") })

        root = open(4, fresh = false).fragment.requireView()
        val bank = root.findViewById<View>(R.id.wordbankRecyclerView)
        // After the restore, the words already used (get, take, have) are disabled in the bank,
        // and only eat and drink can still be picked.
        assertEquals(listOf(false, false, false, true, true), listOf("get", "take", "have", "eat", "drink").map { bank.labelled(it).isEnabled })
        assertEquals("2", root.findViewById<TextView>(R.id.countNumber).text.toString())
        val gaps = root.findViewById<View>(R.id.pool_into_gaps_view)
        // have is sent back from gap 2 so that eat can take its place.
        tap(gaps.labelled("have"))
        place("eat", 2)
        tap(root.findViewById(R.id.checkAnswerLayout))
        assertEquals(true, interaction("dsw-act-pool").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-pool")!!.getDouble("score"), 0.0)
    }

    @Test
    fun matchingIsRestoredAfterACheck() {
        var root = open(5).fragment.requireView()
        listOf("Answer1", "Answer1", "Answer2", "Answer2").forEach { tap(root.labelled(it)) }
        tap(root.labelled("checkAnswer"))

        root = open(5, fresh = false).fragment.requireView()
        assertEquals("2", root.findViewById<TextView>(R.id.checkButtonCountTextView).text.toString())
        assertEquals("I'm a nurse.", (root.labelled("Answer1") as TextView).text.toString())
        tap(root.labelled("Answer2"))
        tap(root.labelled("Answer1"))
        tap(root.labelled("checkAnswer"))
        assertEquals(true, interaction("dsw-act-matching").getBoolean("completed"))
        // The count carries over from the restored save: 2 left after the first check, and 1 after
        // this second one.
        assertEquals(1, interaction("dsw-act-matching").getInt("checkAnswerCount"))
    }
}
