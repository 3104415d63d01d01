/*
 * Drives the English Anytime flow end to end under Robolectric, from the signed-in dashboard
 * through the SDK's landing, video, question and result screens, against the stub server's routes.
 * Robolectric records started activities instead of launching them, so opened() takes each
 * recorded Intent in turn and builds that screen itself. Calls must therefore follow the exact
 * order in which the app starts screens, or the class-name check fails. Progress on the server is
 * read from SdkCoreRoutes.results, keyed by the signed-in student's id.
 */
package com.veldazo.ls.lib.iap

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.features.POSITIVE
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.press
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import com.veldazo.ls.lib.features.signedIn
import com.veldazo.ls.lib.features.texts
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ActivityLandingPage
import com.veldazo.sdk.activity.AssessmentResultPageActivity
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.interaction.commonMC.view.CommonMcActivityView
import com.veldazo.sdk.interaction.textView
import com.veldazo.sdk.interaction.video.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.EntryRoutes
import stubserver.SdkCoreRoutes
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class EnglishAnytimeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Waits for the next screen the app starts and opens it with the app's Intent. */
    private fun <T : Activity> opened(type: Class<T>): T {
        // The Intent is captured inside the wait loop because nextStartedActivity removes it from
        // the queue; a second read would return the following Intent or null.
        var intent: Intent? = null
        idleUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(type.name, intent!!.component?.className)
        // setup() takes the screen through create, start and resume with the app's own Intent, so
        // its extras reach it as they would in the app.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun AppCompatActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /** A page of the video type: its media load, then Next moves the flow on through the loader. */
    private fun playPage() {
        val page = opened(VideoActivity::class.java)
        // Next only turns visible once the page's media are ready, so tapping it earlier would do
        // nothing.
        idleUntil { page.findViewById<View>(R.id.nextButton).visibility == View.VISIBLE }
        page.tap(R.id.nextButton)
        // Between pages the flow starts an EmptyActivity; taking its Intent here keeps the queue
        // in step for the next opened() call.
        opened(EmptyActivity::class.java)
    }

    /** Home's play button → the activity's pages → its score on the server → the quiz → the congratulations. */
    @Test
    fun englishAnytimeFromTheHomeTab() {
        signedIn()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, Intent(app, DashboardActivity::class.java)).setup().get()
        // The safe call lets the wait begin before the dashboard has inflated the icon.
        idleUntil { dashboard.findViewById<View>(com.veldazo.ls.lib.R.id.playIcon)?.isShown == true }
        dashboard.findViewById<View>(com.veldazo.ls.lib.R.id.playIcon).performClick()
        val disclaimer = app.getString(com.veldazo.ls.lib.R.string.disclaimer_message)
        var dialog: AlertDialog? = null
        // Matching the message text picks the disclaimer out of any other dialog the dashboard has
        // shown.
        idleUntil {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .firstOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == disclaimer }
            dialog != null
        }
        dialog!!.press(POSITIVE)

        val landing = opened(ActivityLandingPage::class.java)
        assertEquals("Talking about your weekend", landing.findViewById<TextView>(R.id.titleTv).text.toString())
        assertTrue(landing.window.decorView.texts().contains("Past simple: regular and irregular verbs"))
        landing.tap(R.id.startButton)
        playPage()
        // The first activity is expected to hold two video pages; a third playPage would wait for
        // a screen that never starts.
        playPage()

        // the activity's score is on the server and the quiz of the unit opens
        val userId = EntryRoutes.byName("student").id
        // Exactly one stored result means the first activity's score was posted before the quiz
        // begins.
        idleUntil { SdkCoreRoutes.results[userId]?.size == 1 }
        assertEquals("act-L3-U1-1", SdkCoreRoutes.results.getValue(userId)[0].get("activityId").asString)
        val quiz = opened(ActivityLandingPage::class.java)
        assertEquals("Unit 1 check", quiz.findViewById<TextView>(R.id.titleTv).text.toString())
        quiz.tap(R.id.startButton)
        playPage()
        // its question page: one right answer of two, then the page's own result
        val questions = opened(CommonMcActivityView::class.java)
        // Each option is tapped on its own question page, and the paginated Next moves to the
        // following question; with one of the two right, the result page below reads 50%.
        for (option in listOf("To the park", "Tennis")) {
            idleUntil { questions.window.decorView.texts().contains(option) }
            // The option's TextView need not be the click target, so the sequence climbs its
            // parents to the first clickable one; first() throws if none is clickable.
            generateSequence<View>(textView(questions.window.decorView, option)) { it.parent as? View }.first { it.isClickable }.performClick()
            questions.tap(R.id.paginatedNextButton)
        }
        idleUntil { questions.findViewById<View>(R.id.finishInteraction)?.isShown == true }
        questions.tap(R.id.finishInteraction)
        opened(EmptyActivity::class.java)

        val result = opened(AssessmentResultPageActivity::class.java)
        assertEquals("50%", result.findViewById<TextView>(R.id.percent).text.toString())
        // The second result is the quiz's score; waiting for it before Next keeps the
        // congratulations check from racing the upload.
        idleUntil { SdkCoreRoutes.results.getValue(userId).size == 2 }
        result.tap(R.id.nextButton)
        val end = opened(EnglishAnyTimeCongratulationActivity::class.java)
        assertTrue(end.window.decorView.texts().contains("You have completed lesson 1 of level 3, unit 1."))
    }

    /** Back on a page asks first; leaving ends the session and returns to the dashboard. */
    @Test
    fun backOnAPageAsksBeforeLeaving() {
        signedIn()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, Intent(app, DashboardActivity::class.java)).setup().get()
        // Opening the flow directly skips the home tab and its disclaimer dialog.
        IapIntegration.openEnglishAnyTime(dashboard, {})
        val landing = opened(ActivityLandingPage::class.java)
        landing.tap(R.id.startButton)
        val page = opened(VideoActivity::class.java)
        page.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Choosing to stay must leave the page running, as the next assertion checks.
        dialog.findViewById<View>(R.id.stayTv).performClick()
        assertTrue(!page.isFinishing)
        page.onBackPressed()
        // The log is cleared so that the dashboard request awaited below can only come from
        // leaving the flow.
        stubserver.StubServer.log.clear()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exitTv).performClick()
        assertTrue(page.isFinishing)
        // Leaving removes the video pages' download folder under filesDir.
        assertTrue(!java.io.File(app.filesDir, "video").exists())
        // the dashboard's banner is loaded again
        idleUntil { stubserver.StubServer.log.contains("GET /lsapi/api/students/me/dashboard") }
    }
}
