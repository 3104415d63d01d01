/*
 * Drives LoginActivity under Robolectric through sign-in, error pages, password reset and the
 * screen that follows for each kind of account. Before every test, setUp starts the server, logs
 * out, sets the China-app preference and builds a new activity. Each test therefore begins on the
 * login form with no valid token. signIn() fills both fields and taps the button. nextStarted()
 * waits by peeking, then removes the started intent. SharedContext is read to confirm whether a
 * session token was kept or cleared.
 */
package com.veldazo.ls.lib

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.login.FutureStudentLoginActivity
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.features.login.LoginFragment
import com.veldazo.ls.lib.onboarding.view.OnboardingActivityLS
import com.veldazo.ls.lib.webServices.CustomVolley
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
import org.robolectric.android.controller.ActivityController
import testsupport.idleUntil
import testsupport.startServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var controller: ActivityController<LoginActivity>
    /**
     * Read through the controller on every use, so it always reflects the activity the controller
     * holds.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        startServer()
        SharedContext.logoutUser()
        Session.preferences.isChinaApp(true)
        // As the splash starts it when no session is stored.
        controller = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)).setup()
    }

    /**
     * T is chosen at the call site and is not checked, so asking for the wrong view type throws
     * ClassCastException where the result is used.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun signIn(user: String, password: String) {
        view<EditText>(R.id.username).setText(user)
        view<EditText>(R.id.password).setText(password)
        view<View>(R.id.loginBtn).performClick()
    }

    private fun nextStarted(): Intent {
        // Peeking leaves the intent in place while waiting, and the final call removes it. A
        // second nextStarted() would therefore wait for another start.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun studentSignsInToDashboard() {
        // The button stays disabled until both fields have text: neither field, then the user name
        // only, then both.
        assertFalse(view<View>(R.id.loginBtn).isEnabled)
        view<EditText>(R.id.username).setText("student")
        assertFalse(view<View>(R.id.loginBtn).isEnabled)
        view<EditText>(R.id.password).setText("student123")
        assertTrue(view<View>(R.id.loginBtn).isEnabled)
        view<View>(R.id.loginBtn).performClick()

        assertEquals(DashboardActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(SharedContext.isTokenValid())
        assertEquals("Li Wei", SharedContext.getUserName())
    }

    @Test
    fun wrongPasswordShowsTheError() {
        signIn("student", "nope")
        // A wrong password must leave the fields enabled and must not store a valid token.
        idleUntil { view<View>(R.id.errorMessage).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.login_incorrect), view<TextView>(R.id.loginErrorMsg).text.toString())
        assertTrue(view<EditText>(R.id.username).isEnabled)
        assertFalse(SharedContext.isTokenValid())
    }

    @Test
    fun refusedAccountsGetTheirInfoPageAndBackReturns() {
        signIn("staff", "staff123")
        // The info page replaces the form, so headError is looked up as nullable until the page
        // appears.
        idleUntil { activity.findViewById<TextView>(R.id.headError) != null }
        assertEquals("Error", view<TextView>(R.id.headError).text.toString())
        assertEquals(activity.getString(R.string.staff_login), view<TextView>(R.id.errorMessage).text.toString())
        view<View>(R.id.backToLogin).performClick()
        idleUntil { activity.findViewById<View>(R.id.loginBtn) != null }
    }

    @Test
    fun loginErrorMapping() {
        // single() throws unless exactly one fragment is attached, so this must run while only the
        // login fragment is shown.
        val fragment = activity.supportFragmentManager.fragments.single() as LoginFragment
        // TimeoutError is shown on the form itself as the sync-issue string, and the fields stay
        // enabled.
        fragment.loginError("TimeoutError")
        assertEquals(activity.getString(R.string.sync_issue_ls), view<TextView>(R.id.loginErrorMsg).text.toString())
        assertTrue(view<EditText>(R.id.password).isEnabled)
        // Any other text is a server message: shown as it is on the info page.
        fragment.loginError("Your account is locked")
        idleUntil { activity.findViewById<TextView>(R.id.headError) != null }
        assertEquals("Your account is locked", view<TextView>(R.id.errorMessage).text.toString())
    }

    @Test
    fun forgotPasswordSendsTheMail() {
        view<View>(R.id.forgotLink).performClick()
        idleUntil { activity.findViewById<View>(R.id.forgotSend) != null }
        // An address with nothing after the @ keeps send disabled.
        view<EditText>(R.id.emailId).setText("nobody@")
        assertFalse(view<View>(R.id.forgotSend).isEnabled)

        // An address the server does not know shows its message as helper text under the field.
        view<EditText>(R.id.emailId).setText("unknown@example.com")
        view<View>(R.id.forgotSend).performClick()
        idleUntil { view<View>(R.id.errorEmailField).visibility == View.VISIBLE }
        assertEquals("We could not find an account with this e-mail address.",
            view<TextInputLayout>(R.id.textEmailFieldError).helperText.toString())

        view<EditText>(R.id.emailId).setText("li.wei@example.com")
        view<View>(R.id.forgotSend).performClick()
        idleUntil { activity.findViewById<TextView>(R.id.headError)?.text?.toString() == "Email Sent" }
        assertTrue(view<TextView>(R.id.errorMessage).text.contains("li.wei@example.com"))
        // Back from the "Email Sent" page goes to the login page, not to the form.
        view<View>(R.id.backToLogin).performClick()
        idleUntil { activity.findViewById<View>(R.id.loginBtn) != null }
    }

    @Test
    fun leavingTheForgotPasswordFormBeforeTheReplyKeepsTheLoginPage() {
        view<View>(R.id.forgotLink).performClick()
        idleUntil { activity.findViewById<View>(R.id.forgotSend) != null }
        view<EditText>(R.id.emailId).setText("li.wei@example.com")
        var replied = false
        // Flips replied when any request finishes, whatever its outcome. This lets the test wait
        // for the reply after Back has already left the form.
        CustomVolley.volleyRequestQueue.addRequestFinishedListener<Any> { replied = true }
        view<View>(R.id.forgotSend).performClick()
        activity.onBackPressed()
        idleUntil { replied }
        // The late reply must not take the screen away from the login page.
        assertTrue(view<View>(R.id.loginBtn).isShown)
    }

    @Test
    fun futureStudentCanOnlyLogOut() {
        signIn("future", "future123")
        val intent = nextStarted()
        assertEquals(FutureStudentLoginActivity::class.java.name, intent.component!!.className)

        // Robolectric only records the started intent, so the future-student screen is built from
        // that intent here.
        val future = Robolectric.buildActivity(FutureStudentLoginActivity::class.java, intent).setup().get()
        future.findViewById<View>(R.id.futureLogout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(future).nextStartedActivity.component!!.className)
        assertFalse(SharedContext.isTokenValid())
    }

    @Test
    fun trialWelcomeStartsOnboarding() {
        signIn("trial", "trial123")
        // A trial account shows a welcome panel on the login activity. Its start button opens
        // onboarding.
        idleUntil { view<View>(R.id.trailWelcomeContainer).visibility == View.VISIBLE }
        assertEquals("Hi Wang Fang,", view<TextView>(R.id.tUserName).text.toString())
        view<View>(R.id.startTrialButton).performClick()
        assertEquals(OnboardingActivityLS::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun onboardingPanelLogOutReturnsToTheLoginForm() {
        signIn("newstudent", "newstudent123")
        // A new student gets an onboarding panel instead. Logging out there must bring back the
        // form and clear the token.
        idleUntil { view<View>(R.id.onboardingContainer).visibility == View.VISIBLE }
        assertEquals("Hi Zhang Min,", view<TextView>(R.id.oUserName).text.toString())
        view<View>(R.id.logout).performClick()
        idleUntil { activity.findViewById<View>(R.id.onboardingContainer)?.visibility == View.GONE }
        assertEquals(View.VISIBLE, view<View>(R.id.loginContainer).visibility)
        assertFalse(SharedContext.isTokenValid())
    }
}
