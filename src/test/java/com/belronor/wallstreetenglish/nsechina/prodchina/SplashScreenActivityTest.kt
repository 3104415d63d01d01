/*
 * Robolectric tests of where the launcher screen sends the user. Each test seeds the stored
 * session and the EntryRoutes answers, starts SplashScreenActivity, and advances the main looper.
 * It then checks the next Intent the splash screen starts and the account calls that StubServer
 * logged. setUp runs before every test, so each test starts with the server up and the user signed
 * out, and only what the test stores itself counts.
 */
package com.belronor.wallstreetenglish.nsechina.prodchina

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.features.about.privacyPolicy.PrivacyPolicyActivity
import com.veldazo.ls.lib.features.updates.ForceUpdateActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.EntryRoutes
import stubserver.StubServer
import testsupport.idleUntil
import testsupport.startServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startServer()
        SharedContext.logoutUser()
    }

    /** Signs the account in as the login screen would and accepts the policy. */
    private fun signIn(userName: String) {
        // The tokens are issued under whatever EntryRoutes lifetimes hold at this moment, and the
        // expiry tests depend on that by changing them around this call.
        Session.preferences.saveToken(JSONObject(EntryRoutes.issueTokens(EntryRoutes.byName(userName)).toString()))
        Session.preferences.updatePrivacyPolicyEnabledUser(true)
    }

    /** The account server calls made (other areas' requests left out). */
    private fun calls() = StubServer.log.filter { it.contains("/lsapi/") || it.contains("/oauth/") }

    /** Starts the launcher as the system does and returns the next screen it opens. */
    private fun startApp(): Intent {
        // The launch Intent from the package manager is used so the activity starts with the same
        // Intent a tap on the app icon would give it.
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Moves the looper clock 3 s ahead, past the splash delay; idleUntil then waits for the
        // network replies that route the user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity removes the Intent it returns, so the second startApp in one test
        // reads only that run's Intent.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun firstRunOpensPrivacyPolicy() {
        // With nothing stored, the policy screen comes before any sign-in check.
        assertEquals(PrivacyPolicyActivity::class.java.name, startApp().component!!.className)
    }

    @Test
    fun withoutTokenOpensLogin() {
        Session.preferences.updatePrivacyPolicyEnabledUser(true)
        assertEquals(LoginActivity::class.java.name, startApp().component!!.className)
        // Without a token, the splash screen opens login without calling the server.
        assertTrue(calls().isEmpty())
    }

    @Test
    fun validTokenChecksCompatibilityThenOnboardingStep() {
        signIn("student")
        val next = startApp()
        // The exact list also shows that no token refresh was made for a valid token.
        assertEquals(listOf("GET /lsapi/api/compatibility", "GET /lsapi/api/onboarding/currentStep"), calls())
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun updateAnswersOpenUpdateScreen() {
        signIn("student")
        // With only the current version raised, the answer is "Recommended"; raising
        // minimumVersion as well turns it into "Required".
        EntryRoutes.currentVersion = "6.3.0"
        var next = startApp()
        assertEquals(ForceUpdateActivity::class.java.name, next.component!!.className)
        assertEquals("Recommended", next.getStringExtra("status"))
        assertEquals(EntryRoutes.appUrl, next.getStringExtra("appUrl"))
        assertEquals(Session.preferences.accessToken, next.getStringExtra("token"))

        EntryRoutes.minimumVersion = "6.2.1"
        next = startApp()
        assertEquals("Required", next.getStringExtra("status"))
    }

    @Test
    fun newStudentIsTriggeredIntoOnboarding() {
        signIn("newstudent")
        val next = startApp()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("onboarding", false))
        assertEquals("inProgress", EntryRoutes.byName("newstudent").onboarding)
    }

    @Test
    fun expiredAccessTokenIsRefreshedExpiredSessionLogsIn() {
        // The access token is issued already expired while the refresh token is still valid; the
        // lifetime is put back so the refreshed token is valid, and the refresh comes first.
        EntryRoutes.accessTtlSeconds = 0
        signIn("student")
        EntryRoutes.accessTtlSeconds = 3600
        assertEquals(DashboardActivity::class.java.name, startApp().component!!.className)
        assertEquals("POST /oauth/token", calls().first())

        StubServer.log.clear()
        // With both tokens expired, login opens and no request is sent at all.
        EntryRoutes.accessTtlSeconds = 0
        EntryRoutes.refreshTtlSeconds = 0
        signIn("student")
        assertEquals(LoginActivity::class.java.name, startApp().component!!.className)
        assertTrue(calls().isEmpty())
    }

    @Test
    fun failedRefreshIsRetriedFromTheSnackbar() {
        EntryRoutes.accessTtlSeconds = 0
        signIn("student")
        EntryRoutes.accessTtlSeconds = 3600
        val server = System.getProperty("app.api.base")
        // Nothing listens on port 1, so the refresh fails and the snackbar's retry action appears;
        // the old base is restored before the retry is clicked.
        System.setProperty("app.api.base", "http://127.0.0.1:1")
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        idleUntil { splash.findViewById<View>(com.veldazo.sdk.R.id.snackbarAction) != null }
        System.setProperty("app.api.base", server)
        splash.findViewById<View>(com.veldazo.sdk.R.id.snackbarAction).performClick()
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(DashboardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("POST /oauth/token", calls().first())
    }

    @Test
    fun splashClosedWithinItsDelayOpensNothing() {
        Session.preferences.updatePrivacyPolicyEnabledUser(true)
        SharedContext.splashShown = false
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // The splash is destroyed before the clock passes its delay, so the delayed navigation
        // must not start anything.
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity())
    }

    @Test
    fun cordovaActivityLoadsItsLaunchPage() {
        val activity = Robolectric.buildActivity(LearnEnglishwithWSE::class.java,
            Intent(app, LearnEnglishwithWSE::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // A depth-first search of the view tree for the first WebView.
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val webView = find(activity.window.decorView)!!
        assertEquals("https://localhost/index.html", shadowOf(webView).lastLoadedUrl)
    }
}
