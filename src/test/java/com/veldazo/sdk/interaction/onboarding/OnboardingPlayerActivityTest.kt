/*
 * End-to-end tests of the onboarding player. Each test signs in as "newstudent" on LoginActivity
 * against local routes, then follows the started Intents through OnboardingActivityLS into
 * OnboardingPlayerActivity. The server-side account record from EntryRoutes holds onboarding and
 * onboardingStep, and the tests read it back to see which step the player stored. OnboardingFlow
 * keeps uSelectedLanguage and currentStep in static state shared across tests, so setUp resets it
 * and logs the user out. The given server step decides the opening screen: 3 opens step_1_iap, 6
 * opens step_4, 14 opens step_12 and 25 opens step_23.
 */
package com.veldazo.sdk.interaction.onboarding

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.onboarding.view.OnboardingActivityLS
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.interaction.advance
import com.veldazo.sdk.interaction.runUntil
import com.veldazo.sdk.interaction.shortMedia
import com.veldazo.sdk.interaction.shownTexts
import com.veldazo.sdk.interaction.onboarding.view.OnboardingPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONObject
import stubserver.EntryRoutes
import testsupport.startServer

@RunWith(RobolectricTestRunner::class)
class OnboardingPlayerActivityTest {

    /**
     * A getter, so each access reads the account record as it stands after the server's latest
     * change.
     */
    private val account get() = EntryRoutes.byName("newstudent")

    @Before
    fun setUp() {
        startServer()
        shortMedia()
        // Logging out and clearing the language keep one test's sign-in and Spanish choice out of
        // the next test.
        SharedContext.logoutUser()
        OnboardingFlow.uSelectedLanguage = ""
    }

    /**
     * Steps the clock until the activity has started something, then removes that Intent from the
     * record and returns it.
     */
    private fun next(activity: Activity): Intent {
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Signs in as the new student, starts onboarding from the login's panel, and opens the player. */
    private fun startOnboarding(serverStep: Int? = null): OnboardingPlayerActivity {
        // Marking the account in progress at a step before sign-in makes the player open at that
        // step. Without it the account starts from the beginning.
        serverStep?.let {
            account.onboarding = "inProgress"
            account.onboardingStep = it
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)).setup().get()
        login.findViewById<EditText>(com.veldazo.ls.lib.R.id.username).setText("newstudent")
        login.findViewById<EditText>(com.veldazo.ls.lib.R.id.password).setText("newstudent123")
        login.findViewById<View>(com.veldazo.ls.lib.R.id.loginBtn).performClick()
        // The onboarding panel appears only after the sign-in request has returned.
        runUntil { login.findViewById<View>(com.veldazo.ls.lib.R.id.onboardingContainer).isShown }
        login.findViewById<View>(com.veldazo.ls.lib.R.id.startOnboarding).performClick()
        val host = Robolectric.buildActivity(OnboardingActivityLS::class.java, next(login)).setup().get()
        val player = Robolectric.buildActivity(OnboardingPlayerActivity::class.java, next(host)).setup().get()
        // The player is ready once its data has loaded and its progress overlay is gone.
        runUntil { player.onboardingViewModel.playerData != null && player.findViewById<View>(R.id.progressContainerOb).visibility == View.GONE }
        advance()
        return player
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The step's video has played to its end. */
    private fun videoEnded(player: OnboardingPlayerActivity) {
        (player as BaseGenericView.Callback).playCompleted()
    }

    /** A finger's tap at the place of Next, once the screen is laid out: the shown button on top gets it. */
    private fun tapNext(player: OnboardingPlayerActivity) {
        // The short advance lays the screen out, so Next has a real position and size.
        advance(100)
        val next = player.findViewById<View>(R.id.nextTextButton)
        val at = IntArray(2).also { next.getLocationInWindow(it) }
        // DOWN and UP are sent to the decor view at Next's centre, so whichever shown view lies on
        // top there receives the tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) player.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + next.width / 2f, at[1] + next.height / 2f, 0))
        advance(100)
        // A Next that saves the step shows the progress overlay until the server answers.
        runUntil { player.findViewById<View>(R.id.progressContainerOb).visibility == View.GONE }
        advance()
    }

    @Test
    fun fromLogin_nextAfterTheVideoStoresTheStep_languageChangesTheLabels() {
        val player = startOnboarding()
        assertEquals("Video 1: how you learn with us", text(player, R.id.titleHeader))
        // Before the video ends, the real Next is hidden and only its disabled label shows.
        assertFalse(player.findViewById<View>(R.id.nextTextButton).isShown)
        assertEquals("Next", text(player, R.id.nextTextButtonDisabled))

        videoEnded(player)
        tapNext(player)
        // Next after the video stores step 2 on the server and moves the flow to step_1.
        assertEquals(2, account.onboardingStep)
        assertEquals("step_1", OnboardingFlow.currentStep)
        assertEquals("Video 2: how you learn with us", text(player, R.id.titleHeader))

        // Item 1 of the spinner switches to Spanish. The labels reload asynchronously, so the test
        // waits for the new Next label.
        player.findViewById<Spinner>(R.id.languageSpinner).setSelection(1)
        runUntil { text(player, R.id.nextTextButtonDisabled) == "Siguiente" }
        assertEquals("Vídeo 2: cómo aprendes con nosotros", text(player, R.id.titleHeader))
        assertEquals("Español", OnboardingFlow.uSelectedLanguage)
    }

    /** A step update that cannot reach the server offers Retry, which sends the same Next again. */
    @Test
    fun failedNext_retryFromTheErrorBarStoresTheStep() {
        val player = startOnboarding()
        videoEnded(player)
        val stored = account.onboardingStep
        val base = System.getProperty("app.api.base")
        // Port 1 on localhost refuses the connection, so the step update fails. The address is
        // restored before Retry so the retry can succeed.
        System.setProperty("app.api.base", "http://127.0.0.1:1")
        player.findViewById<View>(R.id.nextTextButton).performClick()
        // A failed update shows the fallback video view together with the error bar.
        runUntil { player.findViewById<View>(R.id.dummyVideoPlayer).isShown }
        System.setProperty("app.api.base", base)
        // The failed Next must leave the stored step unchanged.
        assertEquals(stored, account.onboardingStep)
        player.findViewById<View>(R.id.snackbarAction).performClick()
        // Retry repeats the same Next, so the step becomes 2 and the player moves on.
        runUntil { account.onboardingStep == 2 && player.findViewById<View>(R.id.progressContainerOb).visibility == View.GONE }
        advance()
        assertEquals("Video 2: how you learn with us", text(player, R.id.titleHeader))
        assertFalse(player.findViewById<View>(R.id.dummyVideoPlayer).isShown)
    }

    /**
     * Only the rows the RecyclerView has laid out are searched, and first throws when no row has
     * the text.
     */
    private fun option(player: OnboardingPlayerActivity, text: String): View =
        player.findViewById<RecyclerView>(R.id.optionsView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.optionTextView).text.toString() == text }
        }

    /**
     * The drawable resource the row's background was made from, compared with the right and wrong
     * option drawables.
     */
    private fun background(view: View) = shadowOf(view.background).createdFromResId

    @Test
    fun conceptCheck_firstTapMarksWrongAndRight_thenTheFlowGoesOnToTheCheckpoint() {
        val player = startOnboarding(6)
        assertEquals("step_4", OnboardingFlow.currentStep)
        assertEquals("How do you learn best in this course?", text(player, R.id.question))
        option(player, "By reading the grammar book only").findViewById<View>(R.id.optionTextView).performClick()
        advance()
        // The first, wrong pick marks itself wrong and reveals the right option.
        assertEquals(R.drawable.bg_option_wrong, background(option(player, "By reading the grammar book only")))
        assertEquals(R.drawable.bg_option_right, background(option(player, "By watching, listening and then practising")))
        assertEquals("Not quite: the method starts with watching and listening.", text(player, R.id.suggestionText))
        option(player, "By watching, listening and then practising").findViewById<View>(R.id.optionTextView).performClick()
        advance()
        // Tapping the right option afterwards does not clear the wrong mark, because only the
        // first pick counts.
        assertEquals(R.drawable.bg_option_wrong, background(option(player, "By reading the grammar book only")))

        tapNext(player)
        assertEquals("When do you speak with a teacher?", text(player, R.id.question))
        // The step stays 6 between questions of the concept check and becomes 7 only after its
        // last question.
        assertEquals(6, account.onboardingStep)
        option(player, "Never").findViewById<View>(R.id.optionTextView).performClick()
        advance()
        tapNext(player)
        assertEquals(7, account.onboardingStep)
        // The checkpoint ticks only the method stage at this point.
        assertTrue(player.findViewById<View>(R.id.checkpointRootContainer).isShown)
        assertTrue(player.findViewById<View>(R.id.methodCompleted).isShown)
        assertFalse(player.findViewById<View>(R.id.listenCompleted).isShown)

        // the next concept check, after the checkpoint and two videos, starts at its first question
        tapNext(player)
        // After the checkpoint, each of the two videos has to end before Next takes it forward.
        repeat(2) { videoEnded(player); tapNext(player) }
        assertEquals("step_8", OnboardingFlow.currentStep)
        assertEquals("How do you learn best in this course?", text(player, R.id.question))
    }

    @Test
    fun checkpoint_ticksEveryStageUpToTheStep() {
        val player = startOnboarding(14)
        assertEquals("step_12", OnboardingFlow.currentStep)
        assertEquals("Your onboarding progress", text(player, R.id.checkpointMessage))
        val ticked = listOf(R.id.methodCompleted, R.id.listenCompleted, R.id.pronounceCompleted, R.id.practiceCompleted,
            R.id.speakCompleted, R.id.confirmCompleted, R.id.courseCompleted).map { player.findViewById<View>(it).isShown }
        // At step 14 the first three stages are ticked and the remaining four are not.
        assertEquals(listOf(true, true, true, false, false, false, false), ticked)
        assertEquals("Pronunciation", text(player, R.id.pronounceTextView))
    }

    @Test
    fun audioSetup_soundNotHeardShowsTheChecks_thenListenRecordAndGoOn() {
        val player = startOnboarding(3)
        assertEquals("step_1_iap", OnboardingFlow.currentStep)
        assertEquals("Let's set up your audio and microphone.", text(player, R.id.step0Title))
        tapNext(player)
        assertTrue(player.findViewById<View>(R.id.mediaPlayerButton).isShown)
        player.findViewById<View>(R.id.mediaPlayerButton).performClick()
        runUntil { player.findViewById<View>(R.id.yesNoFooter).isShown }
        assertEquals("Did you hear the sound?", text(player, R.id.message))

        // Answering "No" shows the troubleshooting checks, and Retry returns to the play button.
        player.findViewById<View>(R.id.noButton).performClick()
        assertTrue(player.findViewById<View>(R.id.setUpDataListening).isShown)
        assertEquals("Is your headset plugged in?", text(player, R.id.content1))
        player.findViewById<View>(R.id.retryButton).performClick()
        player.findViewById<View>(R.id.mediaPlayerButton).performClick()
        runUntil { player.findViewById<View>(R.id.yesNoFooter).isShown }
        player.findViewById<View>(R.id.yesButton).performClick()

        assertTrue(player.findViewById<View>(R.id.recordButtton).isShown)
        player.findViewById<View>(R.id.recordButtton).performClick()
        // Advancing 6100 ms lets the recording run to its end before the playback question is
        // asked.
        advance(6100)
        runUntil { player.findViewById<View>(R.id.yesNoFooter).isShown }
        assertEquals("Did you hear your recording?", text(player, R.id.message))
        player.findViewById<View>(R.id.yesButton).performClick()
        assertEquals("Your audio and microphone are ready.", text(player, R.id.message))
        // Finishing the audio setup does not store a step; only the following Next moves it from 3
        // to 4.
        assertEquals(3, account.onboardingStep)
        tapNext(player)
        assertEquals(4, account.onboardingStep)
        assertEquals("step_2", OnboardingFlow.currentStep)
        // The next step's disabled button reads "Start" instead of "Next".
        assertEquals("Start", text(player, R.id.nextTextButtonDisabled))
    }

    @Test
    fun lastStep_goToDashboardCompletesOnboarding() {
        val player = startOnboarding(25)
        assertEquals("step_23", OnboardingFlow.currentStep)
        assertTrue(OnboardingFlow.isInProgress())
        videoEnded(player)
        assertEquals("Go to dashboard", text(player, R.id.dashboardButton))
        player.findViewById<View>(R.id.dashboardButton).performClick()
        val dashboard = next(player)
        assertEquals(DashboardActivity::class.java.name, dashboard.component!!.className)
        // The default of true makes a missing OPEN_IAP extra fail this check as well.
        assertFalse(dashboard.getBooleanExtra(DashboardActivity.OPEN_IAP, true))
        // Going to the dashboard marks onboarding completed on the server, and the flow no longer
        // reports it as in progress.
        assertEquals("completed", account.onboarding)
        assertFalse(OnboardingFlow.isInProgress())

        var step: JSONObject? = null
        // Even after completion, the current-step request still returns a JSON object with a
        // "response" field.
        WebServices.getOnBoardingCurrentStep({ step = it }, {})
        runUntil { step != null }
        assertTrue(step!!.has("response"))
    }
}
