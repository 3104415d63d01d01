/*
 * Runs DashboardActivity under Robolectric for named test accounts, backed by the LsARoutes and
 * EntryRoutes data. The tests cover the home tab texts, the next-step widget, the rating and
 * disclaimer dialogs, periodic reloads and the trial states. Most tests go through open(), which
 * signs in and lets the caller edit that user's progress before the activity is built, so the edit
 * is what the home loads. unit() reaches straight into LsARoutes.progress. Tests use it both to
 * seed lessons before opening and to check what the app wrote back afterwards.
 */
package com.veldazo.ls.lib

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.events.BookingActivity
import com.veldazo.ls.lib.features.signedIn
import com.veldazo.ls.lib.iap.IapIntegration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.EntryRoutes
import stubserver.LsARoutes
import stubserver.StubServer
import java.time.Duration
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Set either by open() or directly by the reload test, which also needs the controller.
     */
    private lateinit var activity: DashboardActivity

    /** Opens the dashboard as sign-in does (after [prepare] changed the stand-in's data) and waits for the home data. */
    private fun open(userName: String, prepare: () -> Unit = {}) {
        signedIn(userName)
        prepare()
        activity = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java)).setup().get()
        // Waits until the home fragment is shown and the loader is gone. The ?. lets the check run
        // while homeFragment is not yet in the hierarchy, in which case it yields false instead of
        // throwing.
        idleUntil { activity.findViewById<View>(R.id.homeFragment)?.visibility == View.VISIBLE &&
                activity.findViewById<View>(R.id.dashboardLoading).visibility == View.GONE }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Units are numbered from 1, so unit 1 is index 0 of the units array. getValue throws if the
     * user has no progress entry.
     */
    private fun unit(userName: String, unit: Int) =
        LsARoutes.progress.getValue(EntryRoutes.byName(userName).id).getAsJsonArray("units")[unit - 1].asJsonObject

    @Test
    fun homeShowsProgressAndNextStepAndTabsSwitch() {
        open("student")
        assertEquals("Welcome back, Li Wei! You are on unit 1.", text(R.id.dashboardHead))
        assertEquals("Level 3", text(R.id.levelInfo))
        assertEquals("Unit 1", text(R.id.unitName))
        assertEquals("13%", text(R.id.unitPercent))
        // The progress bar must carry the same 13 as the percent text.
        assertEquals(13, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("Lesson 1", text(R.id.lessonHeading))
        assertEquals("Unit 1, Level 3", text(R.id.levelUnitNumber))
        assertTrue(visible(R.id.playIcon))

        // The tab is changed by setting selectedItemId, and the More views are then awaited
        // because they are not there right away.
        activity.findViewById<BottomNavigationView>(R.id.dashboardTabs).selectedItemId = R.id.tabMore
        idleUntil { activity.findViewById<TextView>(R.id.version) != null }
        assertEquals("Li Wei", text(R.id.userName))
        assertEquals("Version 6.2.0", text(R.id.version))
    }

    @Test
    fun teacherRatingIsStoredOnceAndNotAskedAgain() {
        open("student")
        // The rating dialog is expected to be the latest dialog straight after open. Rating 4 is
        // stored as the string "4" under that feedback key.
        val rate = ShadowDialog.getLatestDialog() as AlertDialog
        rate.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 4f
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != rate }
        assertEquals("4", LsARoutes.feedbackAnswers["fb-1001"])

        val thanks = ShadowDialog.getLatestDialog() as AlertDialog
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.findViewById<View>(R.id.dashboardLoading).visibility == View.GONE }
        // Once thanks is dismissed and the home has loaded again, the latest dialog must still be
        // thanks. That shows the rating was not asked a second time.
        assertEquals(thanks, ShadowDialog.getLatestDialog())
    }

    @Test
    fun homeReloadsItsDataEveryFiveMinutesOnlyWhileShown() {
        signedIn("student")
        val controller = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java)).setup()
        activity = controller.get()
        idleUntil { activity.findViewById<View>(R.id.dashboardLoading).visibility == View.GONE }
        // The log is cleared so that only requests made after this point count. Five minutes of
        // main-looper time must then bring a dashboard request.
        StubServer.log.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        idleUntil { StubServer.log.any { it.contains("/students/me/dashboard") } }

        controller.pause()
        idleUntil { activity.findViewById<View>(R.id.dashboardLoading).visibility == View.GONE }
        StubServer.log.clear()
        // After pause, ten minutes of looper time must pass with no dashboard request, so the
        // reload runs only while the screen is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(StubServer.log.none { it.contains("/students/me/dashboard") })
    }

    @Test
    fun nextStepWidgetFollowsTheStepType() {
        // Lessons of unit 1 done: the (paper) workbook is next; "next" marks it done and the encounter follows.
        open("newstudent") { unit("newstudent", 1).add("lessons", JsonParser.parseString("[100,100,100]")) }
        assertEquals("Workbook", text(R.id.lessonHeading))
        // Of the three icons, only the next icon may be visible for a paper workbook step.
        assertTrue(visible(R.id.nextIcon) && !visible(R.id.playIcon) && !visible(R.id.workbookPlayIcon))

        activity.findViewById<View>(R.id.nextIcon).performClick()
        idleUntil { text(R.id.nextStepInfo) == "Visit Your Learning Center" }
        // The tap must have written workbook = true back into unit 1.
        assertTrue(unit("newstudent", 1).get("workbook").asBoolean)
        assertTrue(!visible(R.id.playIcon) && visible(R.id.encounterMsg))
    }

    @Test
    fun homeTakesTapsAgainOnceThePaperWorkbookIsMarkedDone() {
        open("newstudent") { unit("newstudent", 1).add("lessons", JsonParser.parseString("[100,100,100]")) }
        activity.findViewById<View>(R.id.nextIcon).performClick()
        idleUntil { text(R.id.nextStepInfo) == "Visit Your Learning Center" }
        // Advances the looper by 150 ms so the home takes taps again, then taps the book header,
        // which should start BookingActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        activity.findViewById<View>(R.id.dashboardHeadBook).performClick()
        assertEquals(BookingActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun digitalWorkbookIsMarkedDoneThenOpensTheLibrary() {
        // The same seeded lessons give this account the digital workbook instead of the paper one.
        open("student") { unit("student", 1).add("lessons", JsonParser.parseString("[100,100,100]")) }
        assertEquals("Digital Book", text(R.id.lessonHeading))
        activity.findViewById<View>(R.id.workbookPlayIcon).performClick()
        var library: Intent? = null
        // nextStartedActivity removes the intent it returns, so also keeps that intent while the
        // loop tests it for null.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { library = it } != null }
        assertEquals("com.veldazo.dsw.MyLibraryActivity", library!!.component!!.className)
        // Here the extra must be true; the More-tab workbook row expects it to be false.
        assertTrue(library!!.getBooleanExtra("isLSDashboard", false))
        assertTrue(unit("student", 1).get("workbook").asBoolean)
    }

    @Test
    fun englishAnytimeAsksForTheDisclaimerFirstAndItsExitShowsTheHomeTab() {
        open("student")
        activity.findViewById<View>(R.id.playIcon).performClick()
        val disclaimer = ShadowDialog.getLatestDialog() as AlertDialog
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val state = EntryRoutes.byName("student").state
        // Waits for the key to appear in the stored state, then checks that its value is true.
        idleUntil { state.getAsJsonObject("englishAnytime").has("disclaimerAccepted") }
        assertTrue(state.getAsJsonObject("englishAnytime").get("disclaimerAccepted").asBoolean)

        // English Anytime opens, then its Exit brings back a whole home tab, without the white loader.
        idleUntil { shadowOf(activity).nextStartedActivity != null }
        // Calls the exit hook directly. The test passes once the white loader is gone.
        IapIntegration.exitEnglishAnyTime()
        idleUntil { activity.findViewById<View>(R.id.dashboardLoadingWhite).visibility == View.GONE }
    }

    @Test
    fun trialBeyondItsFirstUnitIsLocked() {
        open("trial")
        // For a trial account, the lock icon replaces the play icon, and the head text names the
        // trial end.
        assertTrue(visible(R.id.lockIcon) && !visible(R.id.playIcon))
        assertTrue(text(R.id.dashboardHead).contains("Your trial ends on"))
    }

    @Test
    fun expiredTrialShowsTheExpiredWidget() {
        open("expiredtrial")
        // For an expired trial, the expired widget shows while the base widget and progress stay
        // hidden.
        assertTrue(visible(R.id.expiredWidget))
        assertTrue(!visible(R.id.baseWidget) && !visible(R.id.progressBase))
    }
}
