/*
 * Robolectric tests of the consent flow: a privacy-policy screen, then a terms screen, then
 * sign-in, with the acceptance remembered so that the splash skips both on the next start. Every
 * test begins from setUp. The screens are then driven by hand: a tap queues an intent, the test
 * reads it from the activity's shadow, and open builds the next screen from that intent. Declining
 * is checked in China and non-China modes. Acceptance outside China is also checked against the
 * account state that EntryRoutes keeps.
 */
package com.veldazo.ls.lib.features

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belronor.wallstreetenglish.nsechina.prodchina.SplashScreenActivity
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.about.privacyPolicy.PrivacyPolicyActivity
import com.veldazo.ls.lib.features.about.privacyPolicy.TermsConditionActivity
import com.veldazo.ls.lib.features.login.LoginActivity
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import stubserver.EntryRoutes
import testsupport.idleUntil
import testsupport.startServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * Application context used to build the explicit intents that open takes.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Session and SharedContext are reached as shared objects rather than per-test instances, so
     * their state is set here before every test instead of being assumed; tests that need a
     * non-China run turn the flag off themselves.
     */
    @Before
    fun setUp() {
        startServer()
        SharedContext.logoutUser()
        Session.preferences.isChinaApp(true)
    }

    /**
     * Builds, creates, starts and resumes the class named by the intent's component and passes the
     * intent along, so the screen gets its extras; the intent must be explicit, or the !! throws.
     */
    private fun <T : android.app.Activity> open(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    @Test
    fun acceptingPolicyAndTermsLeadsToLoginAndIsRemembered() {
        val policy = open<PrivacyPolicyActivity>(Intent(app, PrivacyPolicyActivity::class.java))
        assertEquals(5, policy.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // Back must not close the policy screen; the activity stays open until a choice is made.
        policy.onBackPressed()
        assertFalse(policy.isFinishing)

        policy.findViewById<Button>(R.id.acceptPolicy).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so each started intent can
        // be read only once.
        val termsIntent = shadowOf(policy).nextStartedActivity
        assertEquals(TermsConditionActivity::class.java.name, termsIntent.component!!.className)
        val terms = open<TermsConditionActivity>(termsIntent)
        terms.findViewById<Button>(R.id.acceptPolicy).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(terms).nextStartedActivity.component!!.className)
        assertTrue(SharedContext.isPrivacyPolicyEnabled)

        // The next start skips both screens.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The splash waits before routing; three seconds of main-looper time lets it start the
        // sign-in screen without a policy or terms screen in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    private fun confirmDecline(): PrivacyPolicyActivity {
        val policy = open<PrivacyPolicyActivity>(Intent(app, PrivacyPolicyActivity::class.java))
        policy.findViewById<Button>(R.id.declinePolicy).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The expected title follows the China flag at call time, so the same helper serves both
        // modes of decliningClosesTheAppOrLogsOut.
        assertEquals(policy.getString(R.string.are_you_sure_china).takeIf { Session.preferences.isChinaApp }
            ?: policy.getString(R.string.are_you_sure), dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // The negative button confirms the decline; idling the main looper lets its posted click
        // work run before the caller checks the result.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return policy
    }

    @Test
    fun decliningClosesTheAppOrLogsOut() {
        // In China mode, as set in setUp, a confirmed decline finishes the policy screen itself.
        assertTrue(confirmDecline().isFinishing)

        Session.preferences.isChinaApp(false)
        // Outside China a signed-in student who declines is sent to sign-in, and the stored access
        // token is emptied.
        Session.preferences.saveToken(JSONObject(EntryRoutes.issueTokens(EntryRoutes.byName("student")).toString()))
        val policy = confirmDecline()
        assertEquals(LoginActivity::class.java.name, shadowOf(policy).nextStartedActivity.component!!.className)
        assertEquals("", Session.preferences.accessToken)
    }

    @Test
    fun termsAcceptedOutsideChinaAreStoredOnServerAndStartOnboarding() {
        Session.preferences.isChinaApp(false)
        Session.preferences.saveToken(JSONObject(EntryRoutes.issueTokens(EntryRoutes.byName("newstudent")).toString()))
        val terms = open<TermsConditionActivity>(Intent(app, TermsConditionActivity::class.java))
        terms.findViewById<Button>(R.id.acceptPolicy).performClick()
        // This acceptance goes through the server, so the test waits until the next screen has
        // started; peek leaves the intent queued for the read below.
        idleUntil { shadowOf(terms).peekNextStartedActivity() != null }
        val next = shadowOf(terms).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("onboarding", false))
        assertTrue(SharedContext.isPrivacyPolicyEnabled)
        val account = EntryRoutes.byName("newstudent")
        // The server's copy of the account records the approval and moves onboarding to
        // inProgress.
        assertTrue(account.state.get("privacyPolicyApprove").asBoolean)
        assertEquals("inProgress", account.onboarding)
    }
}
