/*
 * Robolectric tests of the workbook screens: the level library, a level's table of contents and
 * the Continue button that fills LessonFlow before opening the player. The data comes from
 * StubServer's seeded "student" account, with its progress kept by DswCoreRoutes under "u1001".
 * The top-level helpers store the tokens and user state as login would, then drive the table of
 * contents to Continue. setUp starts the server, signs in and empties LessonFlow's activity list,
 * because LessonFlow is reached through its type rather than an instance.
 */
package com.veldazo.dsw

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.veldazo.dsw.tableofcontent.TocActivity
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import com.veldazo.ls.lib.application.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.DswCoreRoutes
import stubserver.EntryRoutes
import stubserver.StubServer
import testsupport.idleUntil
import testsupport.startServer

/** Signs the seeded account in as the login screen would store it. */
fun signInWorkbookStudent() {
    val account = EntryRoutes.byName("student")
    Session.preferences.saveToken(JSONObject(EntryRoutes.issueTokens(account).toString()))
    // The user state is copied through its string form into the org.json object the preferences
    // store.
    Session.preferences.userState = JSONObject(account.state.toString())
}

/** Opens level 3's table of contents and taps Continue; returns the player Intent it starts. */
fun continueLevel3(): Pair<TocActivity, Intent> {
    val toc = Robolectric.buildActivity(TocActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TocActivity::class.java).putExtra("levelId", 3)).setup().get()
    // The Continue text is shown only once the level's progress has loaded, so the test waits for
    // it before clicking.
    val continueView = toc.findViewById<TextView>(R.id.textProgressStatus)
    idleUntil { continueView.visibility == View.VISIBLE }
    continueView.performClick()
    var started: Intent? = null
    // The Intent is read inside the wait, because the player opens only after the lesson JSON
    // arrives.
    idleUntil { started = shadowOf(toc).nextStartedActivity; started != null }
    return toc to started!!
}

@RunWith(RobolectricTestRunner::class)
class WorkbookLibraryTest {

    @Before
    fun setUp() {
        startServer()
        signInWorkbookStudent()
        LessonFlow.activityList = arrayListOf()
    }

    /**
     * The row must already be bound, or the !! throws, so callers wait for the view holder first.
     */
    private fun holderText(list: RecyclerView, position: Int, id: Int): String =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun libraryShowsTheLevelsWithTheirProgress() {
        val intent = Intent(RuntimeEnvironment.getApplication(), Class.forName("com.veldazo.dsw.MyLibraryActivity"))
            .putExtra("isLSDashboard", true)
        val library = Robolectric.buildActivity(Class.forName("com.veldazo.dsw.MyLibraryActivity") as Class<Activity>, intent).setup().get()
        val pager = library.findViewById<ViewPager2>(R.id.bookListViewPager)
        // The pager holds 20 levels and moves to position 2, level 3, the one in progress.
        idleUntil { (pager.adapter?.itemCount ?: 0) == 20 }
        idleUntil { pager.currentItem == 2 }
        // ViewPager2 shows its pages through a RecyclerView, which is its first child.
        val pages = pager.getChildAt(0) as RecyclerView
        idleUntil { pages.findViewHolderForAdapterPosition(2) != null }
        assertEquals("Level 3", holderText(pages, 2, R.id.bookLevel))
        // 1 of the level's 7 activities is done.
        assertEquals("14% complete", holderText(pages, 2, R.id.bookProgress))

        // Switches to the list tab, which shows one status row per level.
        library.findViewById<View>(R.id.listViewTab).performClick()
        idleUntil { library.findViewById<RecyclerView>(R.id.levelListRecyclerView)?.findViewHolderForAdapterPosition(2) != null }
        val rows = library.findViewById<RecyclerView>(R.id.levelListRecyclerView)
        // Row 0 is a finished level offered for review, row 1 a finished level and row 2 the level
        // in progress.
        assertEquals("Review", holderText(rows, 0, R.id.levelStatus))
        assertEquals("100% complete", holderText(rows, 1, R.id.levelStatus))
        assertEquals("14% complete", holderText(rows, 2, R.id.levelStatus))
        // Rows far down the list are bound only after scrolling, so the test scrolls before
        // reading row 6.
        rows.scrollToPosition(6)
        idleUntil { rows.findViewHolderForAdapterPosition(6) != null }
        assertEquals("Not available", holderText(rows, 6, R.id.levelStatus))
        rows.scrollToPosition(0)
        idleUntil { rows.findViewHolderForAdapterPosition(2) != null }

        // Picking a level opens its table of contents and closes the library.
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val started = shadowOf(library).nextStartedActivity
        assertEquals(TocActivity::class.java.name, started.component!!.className)
        assertEquals(3, started.getIntExtra("levelId", 0))
        assertTrue(library.isFinishing)
    }

    @Test
    fun tableOfContentsOpensTheLessonToContinue() {
        val (toc, started) = continueLevel3()
        val rows = toc.findViewById<RecyclerView>(R.id.tocRecyclerView)
        assertEquals("Unit 1: People and places", holderText(rows, 0, R.id.tocUnitTitle))
        assertEquals("1 of 3 activities done", holderText(rows, 1, R.id.tocLessonStatus))
        assertEquals("14%", toc.findViewById<TextView>(R.id.textLevelPercentage).text.toString())

        assertEquals(MainActivityPlayer::class.java.name, started.component!!.className)
        assertTrue(StubServer.log.contains("GET /dsw/lessons/3101.json"))
        assertEquals("3101", LessonFlow.courseContentId)
        // Index 1 is the second of the lesson's three activities, the first one not done, as the
        // completed list [true, false, false] shows.
        assertEquals(1, LessonFlow.activityIndex)
        assertEquals(3, LessonFlow.currentLessonJson!!.getJSONArray("activities").length())
        assertEquals(listOf(true, false, false), LessonFlow.activityList.map { it.completed })
    }

    /**
     * Stores a result for the activity under lesson 3101, as the player would after finishing it.
     */
    private fun saveCompleted(contentId: String) {
        DswCoreRoutes.progressOf("u1001").results[contentId] = JsonParser.parseString(
            """{"contentId":"$contentId","courseContentId":"3101","score":50,
               "interactions":[{"category":"grammar","completed":true}]}""").asJsonObject
    }

    @Test
    fun continueFollowsTheLessonStatus() {
        // Every activity done but the end screen not seen: the lesson is completed (status 2), so its
        // progress is read before the player opens at its last activity.
        saveCompleted("3101-a2")
        saveCompleted("3101-a3")
        continueLevel3()
        // With all three activities done, the status is 2, its progress is fetched and the player
        // opens at index 2, the last activity.
        assertEquals(2, LessonFlow.lessonCompletionStatus)
        assertTrue(StubServer.log.contains("GET /dsw/api/lessons/3101/progress"))
        assertEquals(false, LessonFlow.isEndOfLessonViewed)
        assertEquals(2, LessonFlow.activityIndex)

        // Once the end screen was seen, the next lesson is the one to continue, from its start.
        DswCoreRoutes.progressOf("u1001").completedLessons.add("3101")
        StubServer.log.clear()
        continueLevel3()
        assertEquals("3102", LessonFlow.courseContentId)
        assertEquals(1, LessonFlow.lessonCompletionStatus)
        assertEquals(0, LessonFlow.activityIndex)
        assertFalse(StubServer.log.any { it.contains("/progress") })
    }
}
