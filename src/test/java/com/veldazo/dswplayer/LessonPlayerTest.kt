/*
 * Robolectric tests that drive the lesson player against a local stub server, from opening the
 * activity to continue, through recreation and the end-of-lesson screens, to saving and reading
 * results with LessonFlow. LessonFlow keeps its state in shared fields (activity list, index,
 * end-of-lesson flag, review mode, current lesson), which setUp clears and several tests read or
 * set directly. Saves and loads answer asynchronously, so each step waits with idleUntil on a flag
 * its callback sets or on the views it changes. One test builds a LessonViewModel without any
 * player and records which callback events it fires.
 */
package com.veldazo.dswplayer

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.veldazo.dsw.continueLevel3
import com.veldazo.dsw.signInWorkbookStudent
import com.veldazo.dswplayer.endOfLesson.view.EndOfLessonCompletionActivity
import com.veldazo.dswplayer.endOfLesson.view.EndOfLessonIncompleteActivity
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.choosePhrase.view.ChoosePhraseFragment
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import com.veldazo.dswplayer.lesson.viewModel.LessonViewModel
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.sdk.customView.CustomSnackbar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.DswCoreRoutes
import stubserver.StubServer
import testsupport.idleUntil
import testsupport.startServer

@RunWith(RobolectricTestRunner::class)
class LessonPlayerTest {

    /**
     * The LessonFlow fields outlive a single test, so they are cleared here; a list or
     * end-of-lesson flag left behind would change which screen the next test reaches.
     */
    @Before
    fun setUp() {
        startServer()
        signInWorkbookStudent()
        LessonFlow.activityList = arrayListOf()
        LessonFlow.isEndOfLessonViewed = null
        LessonFlow.isReviewMode = false
    }

    /**
     * setup() runs the activity through create, start and resume, but its fragment loads
     * afterwards, which is why callers still wait for ChoosePhraseFragment.
     */
    private fun openPlayer(): MainActivityPlayer {
        val (_, intent) = continueLevel3()
        return Robolectric.buildActivity(MainActivityPlayer::class.java, intent).setup().get()
    }

    /** Saves an activity's result the way an interaction does when it is finished. */
    private fun saveFinished(contentId: String, category: String, score: Number?) {
        // The failure callback throws, so a refused save shows up as an assertion error while
        // idleUntil is waiting on the success flag.
        var saved = false
        LessonFlow.saveActivityResultByStudentId(
            ActivityResults(LessonFlow.activityIndex, contentId, LessonFlow.courseContentId, 30,
                listOf(Interaction(category = category, isCompleted = true)), score, LessonFlow.studentId),
            { saved = true }, { _, message -> throw AssertionError(message) })
        idleUntil { saved }
    }

    @Test
    fun playerShowsTheActivityToContinueAndItsReferences() {
        val player = openPlayer()
        idleUntil { player.fragment is ChoosePhraseFragment }
        // The lesson's second of three activities is the one continued, so the page label reads
        // 2/3.
        assertEquals("3101-a2", player.lessonViewModel.dswActivity?.contentId)
        assertEquals("2/3", player.lessonViewModel.getActivityPageText())

        // Page 1 of the pager holds the references; the tabs and chips fill in after loading, so
        // their counts are waited for before reading them.
        player.findViewById<ViewPager2>(R.id.parent_viewpager).setCurrentItem(1, false)
        idleUntil { player.findViewById<TabLayout>(R.id.referenceTabs)?.tabCount == 3 }
        val tabs = player.findViewById<TabLayout>(R.id.referenceTabs)
        assertEquals(listOf("Vocabulary", "Grammar", "Communication"), (0 until 3).map { tabs.getTabAt(it)!!.text.toString() })
        idleUntil { (player.findViewById<ChipGroup>(R.id.chipGroup)?.childCount ?: 0) == 4 }
        assertEquals("hello", (player.findViewById<ChipGroup>(R.id.chipGroup).getChildAt(0) as TextView).text.toString())

        // Close brings the pager straight back to the activity page, index 0.
        player.findViewById<View>(R.id.close).performClick()
        assertEquals(0, player.findViewById<ViewPager2>(R.id.parent_viewpager).currentItem)
    }

    /** Turning the device rebuilds the player; the system restores the activity's page, and back still closes it. */
    @Test
    fun recreatedPlayerRestoresTheActivityPage() {
        val (_, intent) = continueLevel3()
        val controller = Robolectric.buildActivity(MainActivityPlayer::class.java, intent).setup()
        idleUntil { controller.get().fragment is ChoosePhraseFragment }
        // recreate() destroys the activity and builds a new one from its saved state, so the new
        // player comes from the controller and not from the old reference.
        val player = controller.recreate().get()
        // Searches every fragment the manager holds, not player.fragment, so the check passes when
        // the shown ChoosePhraseFragment is the one restored by the system.
        idleUntil { player.supportFragmentManager.fragments.any { it is ChoosePhraseFragment && it.view?.isShown == true } }
        assertEquals("2/3", player.findViewById<TextView>(R.id.page_number).text.toString())
        // Back still reaches the restored page, which saves and closes through the new player.
        player.onBackPressed()
        // The close follows an asynchronous save, so finishing is waited for rather than checked
        // at once.
        idleUntil { player.isFinishing }
    }

    @Test
    fun endOfLessonShowsTheScoresAndCompletesTheLesson() {
        val player = openPlayer()
        idleUntil { player.fragment is ChoosePhraseFragment }
        // 66.67 scaled from 100 to 10 gives 6.667, which the end screen shows as 7/10 for grammar
        // below.
        saveFinished("3101-a2", "grammar", 66.67)
        // Next moves on only after the save; waiting on contentId confirms the third activity is
        // loaded before it is saved.
        player.lessonViewModel.loadNextInteractions()
        idleUntil { player.lessonViewModel.dswActivity?.contentId == "3101-a3" }
        // A null score for the communication activity comes out as 0/10 on the skills line.
        saveFinished("3101-a3", "communication", null)
        player.lessonViewModel.loadNextInteractions()
        // With every activity saved, Next starts the completion screen and finishes the player;
        // the shadow captures that intent, which is then used to build the screen by hand.
        val eolIntent = shadowOf(player).nextStartedActivity
        assertEquals(EndOfLessonCompletionActivity::class.java.name, eolIntent.component!!.className)
        assertTrue(player.isFinishing)

        val eol = Robolectric.buildActivity(EndOfLessonCompletionActivity::class.java, eolIntent).setup().get()
        idleUntil { eol.findViewById<TextView>(R.id.score).text.isNotEmpty() }
        assertEquals("10/10", eol.findViewById<TextView>(R.id.score).text.toString())
        assertEquals("7/10", eol.findViewById<TextView>(R.id.grammarScore).text.toString())
        assertEquals("0/10", eol.findViewById<TextView>(R.id.skillsScore).text.toString())

        // Continue records lesson 3101 as completed for student u1001 on the server.
        eol.findViewById<View>(R.id.continueButton).performClick()
        idleUntil { eol.isFinishing }
        assertTrue("3101" in DswCoreRoutes.progressOf("u1001").completedLessons)
    }

    @Test
    fun savedResultsAreReadBackAndARepeatedSaveIsRefused() {
        // Only the lesson state this call leaves behind is needed; its returned pair is unused.
        continueLevel3()
        var saved: JSONObject? = null
        var missing: JSONObject? = null
        // 3101-a1 has a saved result and 3101-a2 none; both arrive through the success callback,
        // the missing one as an object holding a "response" key.
        LessonFlow.getActivityResultByActivityReferenceId("3101-a1", { saved = it }, {})
        LessonFlow.getActivityResultByActivityReferenceId("3101-a2", { missing = it }, {})
        idleUntil { saved != null && missing != null }
        assertEquals(95, saved!!.getInt("duration"))
        assertTrue(saved!!.getJSONArray("interactions").getJSONObject(0).getBoolean("completed"))
        assertTrue(missing!!.has("response"))

        var refused: Pair<CustomSnackbar.Type, String>? = null
        // Activity index 0 was already completed, so the server refuses this second save and the
        // failure callback gets type API together with the server's message.
        LessonFlow.saveActivityResultByStudentId(ActivityResults(0, "3101-a1", "3101", 10, listOf(Interaction(isCompleted = true)), 100, "u1001"),
            { throw AssertionError("saved twice") }, { type, message -> refused = type to message })
        idleUntil { refused != null }
        assertEquals(CustomSnackbar.Type.API, refused!!.first)
        assertTrue(refused!!.second.contains("The given activity index is already completed."))
    }

    @Test
    fun nextMarksActivitiesAndChoosesTheEndScreen() {
        // The view model is built straight from the lesson JSON, with no player, and its callback
        // records only the close and end events.
        val model = HelperFunctions.gson.fromJson(StubServer.data("dsw-core/lessons/3101.json"), DSWLessonModel::class.java)
        val calls = mutableListOf<String>()
        // The index lives in LessonFlow and is checked there below, so it starts at a known 0.
        LessonFlow.activityIndex = 0
        val viewModel = LessonViewModel(model, object : LessonViewModel.Callback {
            override fun loadActivity() {}
            override fun closeInteractions() { calls.add("close") }
            override fun redirectEOLScreen(isCompleted: Boolean) { calls.add("end $isCompleted") }
        })
        viewModel.jumpToActivity(0)
        viewModel.loadNextInteractions()
        assertEquals(1, LessonFlow.activityIndex)
        // Next from activity 0 marks it completed and makes activity 1 active.
        assertEquals(listOf(true, false, false), LessonFlow.activityList.map { it.completed })
        assertEquals(listOf(false, true, false), LessonFlow.activityList.map { it.active })

        // Next on the last activity with one left undone ends on the incomplete screen.
        viewModel.jumpToInteraction(2)
        // Activity 1 is still undone, so Next on the last activity calls redirectEOLScreen(false).
        viewModel.loadNextInteractions()
        assertEquals("end false", calls.last())

        // That screen's Back opens the first activity not done.
        val incomplete = Robolectric.buildActivity(EndOfLessonIncompleteActivity::class.java).setup().get()
        assertEquals("1", incomplete.findViewById<TextView>(R.id.incompleteActivites).text.toString())
        incomplete.findViewById<View>(R.id.backButton).performClick()
        assertEquals(MainActivityPlayer::class.java.name, shadowOf(incomplete).nextStartedActivity.component!!.className)
        // Back sets the index to the first undone activity and starts the player again.
        assertEquals(1, LessonFlow.activityIndex)

        // With every activity done, the end-of-lesson screen comes first, then Next goes on.
        viewModel.jumpToInteraction(1)
        viewModel.loadNextInteractions()
        // Now every activity is done, so Next shows the completion screen first.
        assertEquals("end true", calls.last())
        LessonFlow.isEndOfLessonViewed = true
        viewModel.jumpToInteraction(1)
        viewModel.loadNextInteractions()
        // Once the end screen has been seen, Next moves to activity 2 and fires no callback, so
        // the two recorded calls stay "end false" and "end true".
        assertEquals(2, viewModel.activityIndex)
        assertEquals(2, calls.size)
    }

    /** A player started with no current lesson (the app restarted after it was closed) closes instead of crashing. */
    @Test
    fun playerWithoutLessonCloses() {
        // With no current lesson and no intent, setup must end with the player finishing.
        LessonFlow.currentLessonJson = null
        val player = Robolectric.buildActivity(MainActivityPlayer::class.java).setup().get()
        assertTrue(player.isFinishing)
    }
}
