/*
 * Robolectric tests for the first three activities of the level 4 lesson: choose phrase at index
 * 0, gap fill with option dialogs at index 1 and typed fill-in at index 2. Each test answers
 * through the views, checks, reads the stored states, check count, completed flag and score, then
 * corrects the answer and checks again. The fill-in matching rules are also tested without any
 * views: fillInViewModel builds a FillInViewModel from the lesson JSON with a callback that does
 * nothing, the test sets typed text on answerList, and validateAnswers sets isCorrect on each
 * entry. One test per kind reopens the activity against the same server data to check that the
 * saved result is restored.
 */
package com.veldazo.dswplayer.interactions

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.customViews.FillInEditText
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.fillIn.viewModel.FillInViewModel
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.interactions.InteractionPlayer.answers
import com.veldazo.dswplayer.interactions.InteractionPlayer.interaction
import com.veldazo.dswplayer.interactions.InteractionPlayer.open
import com.veldazo.dswplayer.interactions.InteractionPlayer.saved
import com.veldazo.dswplayer.interactions.InteractionPlayer.settle
import com.veldazo.dswplayer.interactions.InteractionPlayer.tap
import com.veldazo.dswplayer.interactions.choosePhrase.view.ChoosePhraseFragment
import com.veldazo.dswplayer.interactions.choosePhrase.view.ChoosePhraseView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MultipleChoiceAndGapsTest {

    /**
     * optString means an answer saved without a state does not throw.
     */
    private fun states(contentId: String) = answers(contentId).let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("state") } }

    @Test
    fun choosePhraseIsCheckedScoredAndSaved() {
        val player = open(0)
        val root = player.fragment.requireView()
        val questions = root.findViewById<ChoosePhraseView>(R.id.choosePhraseView)
        // The option is looked up within one question's row, because the same option text (am,
        // are) appears under several questions.
        fun option(question: Int, text: String) = questions.getChildAt(question).labelled(text)
        tap(option(1, "are"))
        tap(option(2, "are"))
        tap(root.labelled("checkAnswer"))
        assertEquals("2", root.findViewById<TextView>(R.id.countNumber).text.toString())
        assertEquals(2, interaction("dsw-act-choose").getInt("checkAnswerCount"))
        assertFalse(interaction("dsw-act-choose").getBoolean("completed"))
        // Question 0 is already right; are in question 1 is wrong and are in question 2 is right.
        assertEquals(listOf("true", "false", "true"), states("dsw-act-choose"))

        tap(option(1, "is"))
        tap(root.labelled("checkAnswer"))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.nextButtonLayout).visibility)
        assertEquals(true, interaction("dsw-act-choose").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-choose")!!.getDouble("score"), 0.0)
        // Next from the completed activity moves the lesson on to index 1.
        tap(root.labelled("Next"))
        assertEquals(1, player.lessonViewModel.activityIndex)
    }

    @Test
    fun gapFillOptionsAreCheckedScoredAndSaved() {
        val player = open(1)
        val root = player.fragment.requireView()
        fun pick(gap: Int, option: String) {
            tap(root.labelled("question$gap"))
            // Tapping a gap opens a dialog of options; the label's parent row is tapped, since
            // that row takes the click.
            tap(ShadowDialog.getLatestDialog().window!!.decorView.labelled(option).parent as View)
        }
        // The sentence is read from the gap-fill view, and its first four pieces are fixed text.
        assertEquals(listOf("Tom", "lives", "in", "London."), root.findViewById<View>(R.id.gapFillView).texts().take(4))
        pick(1, "work")
        pick(2, "call")
        tap(root.findViewById(R.id.checkAnswerLayout))
        assertEquals("2", root.findViewById<TextView>(R.id.countNumber).text.toString())
        assertEquals(listOf("true", "false", "true"), states("dsw-act-gapfill"))
        // Besides its state, each answer stores an isCorrect flag, false for the wrong gap 1.
        assertEquals(false, answers("dsw-act-gapfill").getJSONObject(1).getBoolean("isCorrect"))

        pick(1, "works")
        tap(root.findViewById(R.id.checkAnswerLayout))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.include_next_Button_Layout).visibility)
        assertEquals(true, interaction("dsw-act-gapfill").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-gapfill")!!.getDouble("score"), 0.0)
    }

    @Test
    fun fillInTypedAnswersAreCheckedScoredAndSaved() {
        val player = open(2)
        val root = player.fragment.requireView()
        fun type(gap: Int, text: String) {
            // The dummyView beside each typeIn label opens the input dialog; the IME done action
            // then commits the typed text to the gap.
            tap((root.labelled("typeIn$gap").parent as View).findViewById(R.id.dummyView))
            val field = ShadowDialog.getLatestDialog().findViewById<FillInEditText>(R.id.answerInput)
            field.setText(text)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            settle()
        }
        type(1, "Am")
        type(2, "has")
        tap(root.findViewById(R.id.checkButtonLayout))
        assertEquals("2", root.findViewById<TextView>(R.id.attemptCount).text.toString())
        // Am is accepted for gap 1, so case does not count here; has is wrong for gap 2.
        assertEquals(listOf("true", "true", "false"), states("dsw-act-fillin"))

        tap(root.labelled("has"))
        type(2, "'ve got")
        tap(root.findViewById(R.id.checkButtonLayout))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.include_next_Button_Layout).visibility)
        assertEquals(true, interaction("dsw-act-fillin").getBoolean("completed"))
        // Answers are saved as typed, keeping Am capitalised; the first entry, is, is given.
        assertEquals(listOf("is", "Am", "'ve got"), (0 until 3).map { answers("dsw-act-fillin").getJSONObject(it).getString("answer") })
        assertEquals(100.0, saved("dsw-act-fillin")!!.getDouble("score"), 0.0)
    }

    @Test
    fun choosePhraseIsRestoredFromTheSavedResult() {
        var root = open(0).fragment.requireView()
        tap(root.findViewById<ChoosePhraseView>(R.id.choosePhraseView).getChildAt(1).labelled("am"))
        tap(root.findViewById<ChoosePhraseView>(R.id.choosePhraseView).getChildAt(2).labelled("are"))
        tap(root.labelled("checkAnswer"))

        val player = open(0, fresh = false)
        root = player.fragment.requireView()
        assertEquals("2", root.findViewById<TextView>(R.id.countNumber).text.toString())
        // The restored selections are read from the view model, each with the correctAnswerType
        // carried in the save.
        val chosen = (player.fragment as ChoosePhraseFragment).viewModel.dswActivity!!.interactions!![0].contents!!
            .map { question -> question!!.answerOptions!!.first { it.isUserSelected == true }.let { it.option to it.correctAnswerType } }
        assertEquals(listOf("am" to 1, "am" to 2, "are" to 1), chosen)
        tap(root.findViewById<ChoosePhraseView>(R.id.choosePhraseView).getChildAt(1).labelled("is"))
        tap(root.labelled("checkAnswer"))
        assertEquals(true, interaction("dsw-act-choose").getBoolean("completed"))
        assertEquals(100.0, saved("dsw-act-choose")!!.getDouble("score"), 0.0)
    }

    @Test
    fun gapFillEndsWithAPartScoreWhenTheAttemptsRunOut() {
        val root = open(1).fragment.requireView()
        fun pick(gap: Int, option: String) {
            tap(root.labelled("question$gap"))
            tap(ShadowDialog.getLatestDialog().window!!.decorView.labelled(option).parent as View)
        }
        pick(1, "work")
        pick(2, "call")
        // After two wrong first checks, the third uses up the checks, so the count reaches 0 and
        // the activity completes anyway. Only call in gap 2 is right, one of the two gaps filled,
        // so the score is 50.
        repeat(3) { tap(root.findViewById(R.id.checkAnswerLayout)) }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.include_next_Button_Layout).visibility)
        assertEquals(0, interaction("dsw-act-gapfill").getInt("checkAnswerCount"))
        assertEquals(true, interaction("dsw-act-gapfill").getBoolean("completed"))
        assertEquals(50.0, saved("dsw-act-gapfill")!!.getDouble("score"), 0.0)
    }

    @Test
    fun fillInMatchesAlternativesLooselyUnlessStrictAndCanBeCheckedAgain() {
        val root = open(2).fragment.requireView()
        tap((root.labelled("typeIn1").parent as View).findViewById(R.id.dummyView))
        ShadowDialog.getLatestDialog().findViewById<FillInEditText>(R.id.answerInput).setText(" 'M")
        // The leading space and capital letter still match gap 1 under loose checking, and the
        // button stays enabled for another check.
        tap(root.findViewById(R.id.checkButtonLayout))
        assertEquals("true", answers("dsw-act-fillin").getJSONObject(1).getString("state"))
        assertTrue(root.findViewById<View>(R.id.checkButtonLayout).isEnabled)

        val lesson = HelperFunctions.gson.fromJson(StubServer.data("dsw-int/lessons/4101.json"), DSWLessonModel::class.java)
        // With strictValidation on, the same " 'M" is wrong while the exact "'ve got" is still
        // right.
        val activity = lesson.activities!![2].apply { interactions!![0].strictValidation = true }
        val viewModel = fillInViewModel(lesson, activity)
        viewModel.answerList!![1].editTextString = " 'M"
        viewModel.answerList!![2].editTextString = "'ve got"
        viewModel.validateAnswers()
        assertEquals(listOf(false, true), viewModel.answerList!!.drop(1).map { it.isCorrect })
    }

    @Test
    fun fillInTellsAnswersInOtherScriptsApart() {
        val lesson = HelperFunctions.gson.fromJson(StubServer.data("dsw-int/lessons/4101.json"), DSWLessonModel::class.java)
        // Gap 1's expected answer is replaced, so typed text in the same script that differs must
        // fail and the exact text must pass.
        val activity = lesson.activities!![2].apply { interactions!![0].contents!![0]!!.answers!![1] = "日本" }
        val viewModel = fillInViewModel(lesson, activity)
        viewModel.answerList!![1].editTextString = "中国"
        viewModel.validateAnswers()
        assertEquals(false, viewModel.answerList!![1].isCorrect)
        viewModel.answerList!![1].editTextString = "日本"
        viewModel.validateAnswers()
        assertEquals(true, viewModel.answerList!![1].isCorrect)
    }

    private fun fillInViewModel(lesson: DSWLessonModel, activity: DSWActivity): FillInViewModel {
        val screen = object : FillInViewModel.Callback {
            override fun enableCheckAnswer(isEnable: Boolean) {}
            override fun setStageColor(stage: String) {}
            override fun setTitle(title: String) {}
            override fun setInstruction(instruction: String) {}
            override fun setActivityTitle(title: String) {}
            override fun showNextButton() {}
            override fun updateUserAnswers() {}
            override fun setPreviousDuration(duration: Int) {}
        }
        // dswActivity is set before onCreate, and answerList is read only after onCreate has run
        // with that activity.
        return FillInViewModel(screen, lesson).apply { dswActivity = activity; onCreate() }
    }
}
