/*
 * Runs the forgot-password screen, where the user enters an email and asks the server for a
 * recovery mail. The input filter, the text watcher and the editor-action listener decide when
 * SEND can fire, and every path ends in onSendClicked. onSendClicked locks the form through
 * sendEnabled(false), then calls WebServices.recoverPassword with three callbacks: success,
 * failure and a server message. Success hands LoginActivity the "loginErrorFrag" screen. A
 * "NoConnectionError" failure offers a retry snackbar. A server message switches the form to its
 * error variant through sendEnabled(true). Each callback first returns if the fragment's view is
 * already gone.
 */
package com.veldazo.ls.lib.features.login

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.webServices.WebServices
import kotlinx.android.synthetic.main.fragment_forgot_password.*

class ForgotPasswordFragment : Fragment() {

    companion object {
        fun newInstance() =
                ForgotPasswordFragment()
    }

    // Set only in the no-connection branch, and kept here so onDestroyView can dismiss it.
    private var snackBar: CustomSnackbar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    //destroy snack Bar object when view destroyed
    override fun onDestroyView() {
        super.onDestroyView()
        // The snackbar's retry calls onSendClicked, which reads emailId, so the snackbar is
        // dismissed together with the views it depends on.
        snackBar?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // The screen and the event are both logged again on every resume, not just the first time.
        AnalyticsApplication.sendFireBaseScreen(requireActivity(), "login_forgot_password", "ForgotPasswordFragment")
        AnalyticsApplication.sendFireBaseEvent(requireActivity(), "login_forgot_password", "ForgotPasswordFragment")
    }

    /**
     * Invokes after view created
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //To prevent space while entering the email
        val filter = InputFilter { source, start, end, _, _, _ ->
            for (i in start until end) {
                if (Character.isWhitespace(source[i])) {
                    return@InputFilter ""
                }
            }
            // Returning null keeps the source text unchanged.
            null
        }
        // Assigning a new array replaces any filters set on the field before, so this filter
        // becomes its only one.
        emailId.filters = arrayOf(filter)

        //click listener to send button
        forgotSend.setOnClickListener {
            onSendClicked()
        }
        //SEND button stays disabled until a valid email is entered
        forgotSend.isEnabled = false


        //Click listener to move from RED highlight to normal
        errorEmailClick.setOnClickListener {

            // Tapping the red error field swaps back to the normal input, which hides the state
            // that sendEnabled(true) set.
            emailField.visibility = View.VISIBLE
            errorEmailField.visibility = View.GONE

        }
        //enable SEND button only for a valid email
        emailId.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the field's full current text, not just the changed part, so SEND tracks
                // validity after every edit, including after an error.
                forgotSend.isEnabled = isValidEmail(emailId.text.toString())
            }
        })
        //click listener for BACK TO LOGIN Text that will move to LoginActivity's login Fragment
        forgotBackToLogin.setOnClickListener {
            // The `as LoginActivity?` cast gives null only when the fragment is detached; under
            // any other host activity it throws.
            val parent = this.activity as LoginActivity?

            if (parent != null) {
                parent.getFragments("login")
            }
        }

        //listener for KeyBoard enter key
        emailId.setOnEditorActionListener { _, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                if (isValidEmail(emailId.text.toString())) {
                    onSendClicked()
                }

            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs.
            return@setOnEditorActionListener false

        }


    }

    fun isValidEmail(target: String): Boolean {

        // Rejects the literal text "null"; the inner `return false` leaves the function directly.
        return if (target == "null") {
            return false
        } else {
            android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    fun onSendClicked() {
        AnalyticsApplication.sendFireBaseEvent(requireActivity(), "login_forgot_password_email", "submit_forgot_password")

        // The form is locked before the request starts, so a second send can't be submitted while
        // one is pending.
        sendEnabled(false)
        // The three lambdas are, in order, success, a transport failure, and a server-provided
        // message string.
        WebServices.recoverPassword(emailId.text.toString(),
            {
                //successs
                if (view == null) return@recoverPassword
                AnalyticsApplication.sendFireBaseEvent(requireActivity(), "login_forgot_password_email_sent", "forgot_email_sent")
                val errMsg = getString(R.string.email_content_first) + " " + emailId.text + getString(
                    R.string.email_content_last
                )
                val parent = this.activity as LoginActivity?
                parent?.getErrorMsg("Email Sent")
                if (parent != null) {
                    // The heading passed here is the same "Email Sent" just reported through
                    // getErrorMsg.
                    parent.getFragments("loginErrorFrag", errMsg, "Email Sent", emailId.text.toString())
                }
            },
            { failed ->
                //volley error callback
                if (view == null) return@recoverPassword
                // Only an exact match of the failure's toString() to "NoConnectionError" counts as
                // a lost connection.
                val error = failed.toString()

                forgotSend.isEnabled = false
                emailId.isEnabled = false
                // In the no-connection branch, the field and BACK TO LOGIN stay disabled until a
                // retry.
                sendProgress.visibility = ProgressBar.GONE
                // Only this exact error text offers a retry. Other failures hide the progress bar
                // and give the field and BACK TO LOGIN back; SEND returns when the email is edited.
                if (error == "NoConnectionError") {
                    // The host activity must have a rootLayout view that is a ViewGroup, or this
                    // cast throws.
                    val parentRelLayout = requireActivity().findViewById<View>(R.id.rootLayout) as ViewGroup
                    snackBar = CustomSnackbar.make(parentRelLayout, CustomSnackbar.Type.INTERNET) {
                        // The retry reruns the whole send, including the analytics event and the
                        // form lock.
                        onSendClicked()
                    }
                    snackBar?.show()
                } else {
                    emailId.isEnabled = true
                    forgotBackToLogin.isEnabled = true
                }

            },
            { it2 ->
                if (view == null) return@recoverPassword
                // Unlocks the field and BACK TO LOGIN, and swaps to the error field while SEND
                // stays disabled.
                sendEnabled(true)

                textEmailFieldError.setEndIconDrawable(R.drawable.ic_error_alert)
                emailIdError.setText(emailId.text.toString())
                // The server's message appears as helper text under the copied email.
                textEmailFieldError.helperText = it2

            })


    }

    // true means the request ended with a server message and the error layout is shown; false is
    // the in-flight lock with the progress bar visible.
    private fun sendEnabled(msg: Boolean) {
        if (msg) {

            forgotBackToLogin.isEnabled = true
            sendProgress.visibility = ProgressBar.GONE
            emailField.visibility = View.GONE
            errorEmailField.clearFocus()
            errorEmailField.visibility = View.VISIBLE
            forgotSend.isEnabled = false
            emailId.isEnabled = true

        } else {

            emailId.isEnabled = false
            emailId.clearFocus()
            forgotSend.isEnabled = false
            forgotBackToLogin.isEnabled = false
            sendProgress.visibility = ProgressBar.VISIBLE
        }
    }
}
