/*
 * Runs the login screen: a username and password form whose login button is enabled only while
 * both fields are non-empty, plus a trial welcome panel and an onboarding panel that can replace
 * the form. Credentials go to the listener stored by newInstance. The result comes back through
 * loginError, which either shows an inline message, offers a retry snackbar or hands off to the
 * host activity. onViewCreated must read the arguments before it picks which panel to show.
 * Navigation, onboarding and logout are handed to the host, which is cast to LoginActivity. The
 * isClicked flag is shared by four buttons, so once one of them acts, taps on any of them are
 * ignored.
 */
package com.veldazo.ls.lib.features.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.webServices.WebServices

import org.json.JSONObject

class LoginFragment : Fragment() {

    /**
     * Keeps the no-connection snackbar after it is built in loginError so it can be shown.
     */
    private var snackBar: CustomSnackbar? = null

    companion object {

        val TAG: String = LoginFragment::class.java.simpleName

        private const val POLICY_FLAG = "policyEnabled"

        private const val ONBOARDING_FLAG = "onboardingEnabled"

        /**
         * Lives in the companion, so every instance shares it. Each newInstance call overwrites
         * it, and the listener from the most recent call receives all login requests.
         */
        var iLoginListener: ILoginListener? = null

        /**
         * True only when both strings are non-empty. Whitespace counts as content, so a user of "
         * " passes.
         */
        fun validateData(user: String, pwd: String): Boolean {
            return user != "" && pwd != ""
        }

        /**
         * A bundle is attached only when at least one flag is true. With both false there are no
         * arguments, onViewCreated skips reading them, and both fields keep their default of
         * false. This matches a bundle holding two false values.
         */
        fun newInstance(callback: ILoginListener, policyFlag: Boolean, onboardingFlag: Boolean): LoginFragment =
            if (policyFlag || onboardingFlag) LoginFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(POLICY_FLAG, policyFlag)
                    putBoolean(ONBOARDING_FLAG, onboardingFlag)
                }
                iLoginListener = callback
            } else LoginFragment().also { iLoginListener = callback }
    }

    interface ILoginListener {
        fun loginServiceRequest(userName: String, password: String)
    }

    /**
     * Lets showError and hideError act only when the state changes. The text watchers call
     * hideError on every keystroke, so without this flag the spacers would be reset each time.
     */
    private var isErrorShow: Boolean = false

    private var policyEnabled = false

    private var onboardingEnabled = false

    private var isClicked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onResume() {
        super.onResume()
        AnalyticsApplication.sendFireBaseScreen(
            requireActivity(),
            "login",
            "LoginFragment"
        )
        AnalyticsApplication.sendFireBaseEvent(
            requireActivity(),
            "login",
            "LoginFragment"
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            policyEnabled = it.getBoolean(POLICY_FLAG)
            onboardingEnabled = it.getBoolean(ONBOARDING_FLAG)
        }
        // Precedence is the session condition, then the policy flag, then the onboarding flag. If
        // none hold, the login form stays visible. The shown flag is saved before the panel
        // appears, so this branch fires once per stored preference.
        if (Session.getPreferences().isChinaApp && SharedContext.isTrailUser() && SharedContext.isTokenValid()
            && !Session.getPreferences().isTrialScreenShown
        ) {
            Session.getPreferences().updateTrialScreenShown(true)
            showTrialWelcomeScreen()
        } else if (policyEnabled) {
            showTrialWelcomeScreen()
        } else if (onboardingEnabled) {
            skipWelcomeScreenStartOnboarding()
        }
        (requireActivity() as LoginActivity).setFragment(this)
        // Sets the first button state from whatever the fields already hold. For example, two
        // empty fields give a disabled button.
        checkLoginBtnEnabled()

        requireView().findViewById<TextInputEditText>(R.id.username).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Any edit re-evaluates the button and clears an inline error left by loginError.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkLoginBtnEnabled()
                hideError()
            }

        })

        requireView().findViewById<TextInputEditText>(R.id.password).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkLoginBtnEnabled()
                hideError()
            }

        })

        // Submit on the enter key or the keyboard's done action
        requireView().findViewById<TextInputEditText>(R.id.password).setOnEditorActionListener { _, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                // Re-checks before submitting because the key can arrive at any time. The button
                // is disabled when a field is empty and while a request is in flight, so both
                // cases block a second submit.
                checkLoginBtnEnabled()
                if (requireView().findViewById<LinearLayout>(R.id.loginBtn).isEnabled) {
                    loginUser()
                }
            }
            // Returning false leaves the event unconsumed, so the editor's default handling for it
            // still runs.
            return@setOnEditorActionListener false
        }

        requireView().findViewById<Button>(R.id.startTrialButton).setOnClickListener {
            // The first tap sets the shared flag. Repeated taps here, or taps on the onboarding
            // and logout buttons, then do nothing.
            if (!isClicked) {
                isClicked = true
                activity?.let {
                    (it as LoginActivity).triggerOnboarding()
                }
            }
        }

        requireView().findViewById<Button>(R.id.startOnboarding).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                // Shows the spinner before asking the host for the onboarding model, matching
                // skipWelcomeScreenStartOnboarding.
                requireView().findViewById<LinearLayout>(R.id.progressContainer).visibility = View.VISIBLE
                activity?.let {
                    (it as LoginActivity).getOnBoardingModel()
                }
            }
        }

        // Two views, logOut and logout, run the same sequence: remove the intent, clear cached
        // images, then log the user out.
        requireView().findViewById<TextView>(R.id.logOut).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                activity?.let {
                    (it as LoginActivity).removeIntent()
                }
                WebServices.clearCacheImage()
                SharedContext.logoutUser()
            }
        }

        requireView().findViewById<TextView>(R.id.logout).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                activity?.let {
                    (it as LoginActivity).removeIntent()
                }
                WebServices.clearCacheImage()
                SharedContext.logoutUser()
            }
        }

        // No re-check here, because a disabled layout does not deliver clicks. setDisabled
        // therefore gates this path.
        requireView().findViewById<LinearLayout>(R.id.loginBtn).setOnClickListener {
            loginUser()
        }

        requireView().findViewById<TextView>(R.id.forgotLink).setOnClickListener {
            (activity as LoginActivity?)?.getFragments("forgotPasswordFrag")
        }

        requireView().findViewById<TextView>(R.id.notWseStudent).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(APIConfig.notWallstreetStudent)))
        }
    }

    private fun skipWelcomeScreenStartOnboarding() {
        requireView().findViewById<LinearLayout>(R.id.progressContainer).visibility = View.VISIBLE
        activity?.let {
            (it as LoginActivity).getOnBoardingModel()
        }
    }

    /**
     * Locks the fields, shows the spinner and disables the button before calling the listener. The
     * listener can then report back through loginError, which undoes parts of this.
     */
    private fun loginUser() {
        disableLoginFields()
        requireView().findViewById<ProgressBar>(R.id.loginProgress).visibility = View.VISIBLE
        setDisabled(true)
        // Overrides the disabled text color that setDisabled just applied. While the request runs,
        // the button stays disabled but its label keeps the normal color.
        requireView().findViewById<TextView>(R.id.loginText).setTextColor(ContextCompat.getColor(requireContext(), R.color.login_text_ls))
        // Reads the fields at call time. The snackbar retry calls this again and resends whatever
        // the fields hold then.
        iLoginListener?.loginServiceRequest(requireView().findViewById<TextInputEditText>(R.id.username).text.toString(),
            requireView().findViewById<TextInputEditText>(R.id.password).text.toString())
    }

    /**
     * Only logs the received JSON; nothing else in this class reacts to a successful login.
     */
    internal fun onLoginCompleted(loginDetails: JSONObject) {
        Log.i(TAG, loginDetails.toString())
    }

    private fun setDisabled(disabled: Boolean) {
        if (disabled) {
            requireView().findViewById<LinearLayout>(R.id.loginBtn).isEnabled = false
            requireView().findViewById<TextView>(R.id.loginText).setTextColor(ContextCompat.getColor(requireContext(),
                R.color.login_text_disabled_ls))
        } else {
            requireView().findViewById<LinearLayout>(R.id.loginBtn).isEnabled = true
            requireView().findViewById<TextView>(R.id.loginText).setTextColor(ContextCompat.getColor(requireContext(),
                R.color.login_text_ls))
        }
    }

    /**
     * Maps validateData onto setDisabled. For example, "a" and "" give a disabled button, while
     * "a" and "b" enable it.
     */
    fun checkLoginBtnEnabled() {
        if (validateData(requireView().findViewById<TextInputEditText>(R.id.username).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.password).text.toString())) {
            setDisabled(false)
        } else {
            setDisabled(true)
        }
    }

    /**
     * Hides the spinner, the form and the onboarding panel, then shows the trial panel greeting
     * the stored user name.
     */
    fun showTrialWelcomeScreen() {
        requireView().findViewById<ProgressBar>(R.id.loginProgress).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loginContainer).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.onboardingContainer).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.trailWelcomeContainer).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tUserName).contentDescription = "trialUserName"
        requireView().findViewById<TextView>(R.id.tUserName).text = "Hi " + SharedContext.getUserName() + ","
    }

    /**
     * The mirror of showTrialWelcomeScreen: hides the form and the trial panel, then shows the
     * onboarding panel with the same greeting.
     */
    fun showOnboardingScreen() {
        requireView().findViewById<ProgressBar>(R.id.loginProgress).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loginContainer).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.trailWelcomeContainer).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.onboardingContainer).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.oUserName).contentDescription = "onboardingUserName"
        requireView().findViewById<TextView>(R.id.oUserName).text = "Hi " + SharedContext.getUserName() + ","
    }

    /**
     * Matches errorMsg.toString() exactly against the known strings. Returns without doing
     * anything when the fragment is not added, where requireActivity would throw.
     */
    fun loginError(errorMsg: Any) {
        if (isAdded) {
            requireView().findViewById<ProgressBar>(R.id.loginProgress).visibility = View.GONE
            // The button stays disabled after any error. It re-enables only when a text change
            // runs checkLoginBtnEnabled again.
            setDisabled(true)
            when (errorMsg.toString()) {
                "NoConnectionError" -> {
                    // In this case the fields stay disabled from loginUser. The snackbar's action
                    // calls loginUser again as the retry path.
                    snackBar = requireActivity().findViewById<View>(R.id.rootLayout)
                        .let { CustomSnackbar.make(it as ViewGroup, CustomSnackbar.Type.INTERNET) { loginUser() } }
                    snackBar?.show()
                }
                "Invalid username or password" -> {
                    showError()
                    // Field editing is restored so the user can correct the input and trigger
                    // hideError.
                    enableLoginFields()
                    requireView().findViewById<TextView>(R.id.loginErrorMsg).text = getString(R.string.login_incorrect)
                }
                "SyncError" -> {
                    showError()
                    enableLoginFields()
                    requireView().findViewById<TextView>(R.id.loginErrorMsg).text = getString(R.string.sync_issue_ls)
                }
                "TimeoutError" -> {
                    showError()
                    enableLoginFields()
                    requireView().findViewById<TextView>(R.id.loginErrorMsg).text = getString(R.string.sync_issue_ls)
                }
                else -> activity?.let {
                    (it as LoginActivity).getErrorMsg("Error")
                    activity?.let {
                        (it as LoginActivity).getFragments("loginErrorFrag", errorMsg.toString(), "Error")
                    }
                }
            }
        }
    }

    /**
     * Paired with enableLoginFields. Only three of the known error messages call that method to
     * undo this.
     */
    private fun disableLoginFields() {
        requireView().findViewById<TextInputEditText>(R.id.username).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.password).isEnabled = false
    }

    private fun enableLoginFields() {
        requireView().findViewById<TextInputEditText>(R.id.username).isEnabled = true
        requireView().findViewById<TextInputEditText>(R.id.password).isEnabled = true
    }

    /**
     * Swaps the spacers so that only errorSpace4 stays, then reveals the message row. hideError
     * reverses exactly these visibilities.
     */
    private fun showError() {
        if (!isErrorShow) {
            requireView().findViewById<View>(R.id.errorSpace1).visibility = View.GONE
            requireView().findViewById<View>(R.id.errorSpace2).visibility = View.GONE
            requireView().findViewById<View>(R.id.errorSpace3).visibility = View.GONE
            requireView().findViewById<View>(R.id.errorSpace4).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.errorSpace5).visibility = View.GONE

            requireView().findViewById<LinearLayout>(R.id.errorMessage).visibility = View.VISIBLE

            isErrorShow = true
        }
    }

    /**
     * Restores the spacer layout that showError changed and hides the message row.
     */
    private fun hideError() {
        if (isErrorShow) {
            requireView().findViewById<LinearLayout>(R.id.errorMessage).visibility = View.GONE
            requireView().findViewById<View>(R.id.errorSpace4).visibility = View.GONE
            requireView().findViewById<View>(R.id.errorSpace1).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.errorSpace2).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.errorSpace3).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.errorSpace5).visibility = View.VISIBLE

            isErrorShow = false
        }
    }
}
