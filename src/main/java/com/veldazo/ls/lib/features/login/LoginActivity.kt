/*
 * Signs a user in and decides where they go next. A login request stores the token, then the user
 * state is loaded. A student whose registration has not started yet goes to a separate screen. A
 * trial user on the China app who has not seen the trial panel gets it. Everyone else passes the
 * compatibility check and then the onboarding check, which ends in the onboarding panel, the
 * onboarding player or the dashboard. Results reach the page through loginFragment, which the page
 * registers with setFragment; until it does, messages for the page are dropped.
 */
package com.veldazo.ls.lib.features.login

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.swrve.sdk.SwrveSDK
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.updates.ForceUpdateActivity
import com.veldazo.ls.lib.onboarding.OnboardingIntegration
import com.veldazo.ls.lib.onboarding.view.OnboardingActivityLS
import com.veldazo.ls.lib.utils.HelperDetails
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg
import com.veldazo.ls.lib.webServices.ErrorMessage
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.interaction.onboarding.OnboardingFlow
import com.veldazo.sdk.interaction.onboarding.model.data.OnboardingContents
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Sign-in screen. Hosts the login page (with its trial and onboarding panels), the forgot-password
 * page and the error/info page, signs the user in and then routes as the splash does: update
 * check, onboarding state, dashboard. Extras: "policy" (show the trial welcome panel) and
 * "onboarding" (start onboarding right away).
 */
class LoginActivity : AppCompatActivity(), LoginFragment.ILoginListener {

    /** The compatibility answer: update "Required", "Recommended" or "", and the store address. */
    data class ForceUpdateResponse(val update: String, val appUrl: String?)

    /**
     * Set by the login page through setFragment. Every server callback reaches it through ?., so
     * an answer that arrives while no page is registered is ignored.
     */
    private var loginFragment: LoginFragment? = null
    private var snackBar: CustomSnackbar? = null
    /** Heading of the info page last shown; "Email Sent" sends Back to the login page. */
    private var errorHeading = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_login)
        // On recreation the fragment manager restores the pages itself, so adding the login page
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getFragments("login")
        }
    }

    fun setFragment(fragment: LoginFragment) {
        loginFragment = fragment
    }

    /** Shows the page [name]: "login", "forgotPasswordFrag" or "loginErrorFrag" (with its texts). */
    fun getFragments(name: String, error: String = "", heading: String = "", emailId: String = "") {
        val manager = supportFragmentManager
        when (name) {
            "forgotPasswordFrag" -> manager.beginTransaction()
                .replace(R.id.loginFragmentContainer, ForgotPasswordFragment.newInstance())
                .addToBackStack(name).commit()
            "loginErrorFrag" -> manager.beginTransaction()
                .replace(R.id.loginFragmentContainer, LoginErrorFragment.newInstance(error, heading, emailId))
                .addToBackStack(name).commit()
            else -> if (manager.backStackEntryCount > 0) {
                // The login page is the only page committed without addToBackStack, so popping
                // every entry lands on it. Any name not matched above also ends up here.
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                // With nothing on the back stack there is no page to return to, so a fresh login
                // page is put in the container.
                showLoginPage()
            }
        }
    }

    private fun showLoginPage() {
        // The extras are read on each call, which is why removeIntent clears them before calling
        // this.
        supportFragmentManager.beginTransaction().replace(R.id.loginFragmentContainer,
            LoginFragment.newInstance(this, intent.getBooleanExtra(POLICY, false),
                intent.getBooleanExtra(ONBOARDING, false))).commit()
    }

    fun getErrorMsg(heading: String) {
        errorHeading = heading
    }

    override fun onBackPressed() {
        // After the reset-email confirmation, Back returns to the login page directly instead of
        // to the forgot-password page beneath it.
        if (errorHeading == "Email Sent") {
            errorHeading = ""
            getFragments("login")
        } else {
            super.onBackPressed()
        }
    }

    /** Drops the trial/onboarding extras and shows the plain login page again (used on log out). */
    fun removeIntent() {
        intent.removeExtra(POLICY)
        intent.removeExtra(ONBOARDING)
        // Pages above the login page are dropped first, so the new login page is not hidden under
        // them.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        showLoginPage()
    }

    override fun loginServiceRequest(userName: String, password: String) {
        // There are three outcomes: a token, a transport or sync error shown as it is, or an error
        // body whose message is pulled out by serverMessage.
        WebServices.login(userName, password, { token ->
            Session.preferences.saveToken(token)
            // The token is saved before the next requests; forceUpdateCheck reads it back from the
            // preferences.
            loadUserState()
        }, { loginFragment?.loginError(it) }, { body ->
            loginFragment?.loginError(serverMessage(body))
        })
    }

    /** The message of a server error body ({message} or {errorMessage}, alone or first of an array). */
    private fun serverMessage(body: String): String = try {
        // An array body is reduced to its first object. For example, [{"errorMessage":"Wrong
        // password"}] gives that object; its message is null, so errorMessage is shown. A body
        // that cannot be parsed, or that has neither field, is shown raw.
        val json = body.trim().let { if (it.startsWith("[")) JSONArray(it).getJSONObject(0).toString() else it }
        Gson().fromJson(json, ErrorMessage::class.java).let { it.message ?: it.errorMessage ?: body }
    } catch (e: Exception) {
        body
    }

    private fun loadUserState() {
        WebServices.userState({ state ->
            SharedContext.saveUserState(state)
            when {
                // This is checked first, so a future student never reaches the trial panel or the
                // update check.
                isFutureStudent(state) -> {
                    startActivity(Intent(this, FutureStudentLoginActivity::class.java))
                    finish()
                }
                // The flag is saved before the panel opens, so the panel appears only once while
                // these preferences last. This branch stops here; START TRIAL on the panel
                // continues through triggerOnboarding.
                Session.preferences.isChinaApp && SharedContext.isTrailUser() && !Session.preferences.isTrialScreenShown -> {
                    Session.preferences.updateTrialScreenShown(true)
                    loginFragment?.showTrialWelcomeScreen()
                }
                else -> forceUpdateCheck()
            }
        }, { loginFragment?.loginError(it) }, "")
    }

    /** A student whose current registration starts after today may not use the app yet. */
    private fun isFutureStudent(state: JSONObject): Boolean {
        // No registrations, no start date or a start date that cannot be parsed all count as not a
        // future student.
        val registrations = state.optJSONArray("registration")?.takeIf { it.length() > 0 } ?: return false
        val start = HelperDetails.getRegistrationData(registrations).optString("startDate")
            .takeIf { it.isNotEmpty() }?.let { HelperFunctions.getFormattedServerDate(it) } ?: return false
        // The server clock is preferred; the device clock is used only when serverTime is missing
        // or cannot be parsed. A start one day after serverTime returns true, and a start equal to
        // it returns false because after is strict.
        val now = state.optString("serverTime").takeIf { it.isNotEmpty() }
            ?.let { HelperFunctions.getFormattedServerDate(it) } ?: Date()
        return start.after(now)
    }

    private fun forceUpdateCheck() {
        SharedContext.viaLogin = true
        // versionName can be null; an empty string is sent in that case.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        WebServices.checkCompatibility(Session.preferences.accessToken, versionName, { answer ->
            val res = Gson().fromJson(answer, ForceUpdateResponse::class.java)
            // Any other value, including an empty one, skips the update screen and goes straight
            // to the onboarding check.
            if (res.update == "Recommended" || res.update == "Required") {
                startActivityForResult(Intent(this, ForceUpdateActivity::class.java)
                    .putExtra("status", res.update)
                    .putExtra("appUrl", res.appUrl)
                    .putExtra("token", Session.preferences.accessToken), FORCE_UPDATE)
            } else {
                checkOnboarding()
            }
        }, { loginFragment?.loginError(it) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The onboarding check runs whatever result the update screen returns.
        if (requestCode == FORCE_UPDATE) {
            checkOnboarding()
        }
    }

    /** Same routing as the splash: onboarding to trigger, in progress (panel), or done (dashboard). */
    private fun checkOnboarding() {
        WebServices.getOnBoardingCurrentStep({ res ->
            when {
                // When triggered is present and false, onboarding must be started. If starting it
                // fails, the user still reaches the dashboard.
                HelperFunctions.validateOnBoarding(res) -> WebServices.triggerOnBoarding({
                    SharedContext.onBoardingUser = true
                    loginFragment?.showOnboardingScreen()
                }, { navigateToDashboard() })
                // A response key marks onboarding as finished.
                res.has("response") -> {
                    SharedContext.onBoardingCompleted = true
                    navigateToDashboard()
                }
                else -> {
                    // Otherwise the answer is the step in progress. Storing it also sets the
                    // player's current step number.
                    OnboardingIntegration.updateOnboardingCurrentStep(res)
                    SharedContext.onBoardingUser = true
                    loginFragment?.showOnboardingScreen()
                }
            }
        }, {
            // An error reported as "completed" means there is nothing left to do; any other error
            // still opens the onboarding panel.
            if (it != "completed") loginFragment?.showOnboardingScreen() else navigateToDashboard()
        })
    }

    /** START TRIAL on the trial welcome panel: starts the trial's onboarding. */
    fun triggerOnboarding() {
        // On failure, a snackbar offers a retry that repeats the whole call.
        WebServices.triggerOnBoarding({ getOnBoardingModel() }, { showRetry(it) { triggerOnboarding() } })
    }

    /** Loads the onboarding step and contents and opens the onboarding player. */
    fun getOnBoardingModel() {
        WebServices.getOnBoardingCurrentStep({ res ->
            if (res.has("response")) {
                navigateToDashboard()
                return@getOnBoardingCurrentStep
            }
            // The step is stored before the contents request, so both are set by the time the
            // player opens.
            OnboardingIntegration.updateOnboardingCurrentStep(res)
            WebServices.getOnboardingContents({ contents ->
                OnboardingIntegration.updateOnboardingContent(
                    Gson().fromJson(contents.toString(), OnboardingContents::class.java))
                SharedContext.onBoardingUser = true
                OnboardingFlow.setOnboardingFirstTime(true)
                startActivity(Intent(this, OnboardingActivityLS::class.java))
                // The login screen closes, so Back from the player does not return here.
                finish()
            }, { showRetry(it) { getOnBoardingModel() } })
        }, { if (it == "completed") navigateToDashboard() else showRetry(ErrorMsg.SyncError) { getOnBoardingModel() } })
    }

    private fun showRetry(error: ErrorMsg, retry: () -> Unit) {
        // SyncError gets the API style of snackbar; every other error gets the no-connection
        // style.
        snackBar = CustomSnackbar.make(findViewById<ViewGroup>(R.id.rootLayout),
            if (error == ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET) { retry() }
        snackBar?.show()
    }

    private fun navigateToDashboard() {
        // The logged-in flag and the analytics user properties are set before the dashboard opens.
        // finish then removes the login screen from the back stack.
        Session.preferences.isUserLoggedIn(true)
        SharedContext.updateUserPropertiesToSwrve { SwrveSDK.userUpdate(it) }
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    companion object {
        private const val POLICY = "policy"
        private const val ONBOARDING = "onboarding"
        /**
         * Request code for the update screen, matched again in onActivityResult.
         */
        private const val FORCE_UPDATE = 2
    }
}
