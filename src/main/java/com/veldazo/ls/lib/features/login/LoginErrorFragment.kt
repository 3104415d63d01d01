/*
 * Shows a result screen for the login flow, built from the arguments that newInstance stores. The
 * heading is shown as given. The message is either one of three known codes, which are mapped to
 * string resources and logged to analytics, or it is displayed verbatim, as with the "Email Sent"
 * text from the forgot-password flow. The back button reports the heading to LoginActivity through
 * getErrorMsg before calling onBackPressed on it.
 */
package com.veldazo.ls.lib.features.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import kotlinx.android.synthetic.main.fragment_login_error.*

class LoginErrorFragment : Fragment() {
    companion object {

        private const val ERROR_MSG = "errorMsg"
        private const val HEADING = "heading"
        private const val EMAIL_ID = "emailID"


        /**
         * Values go into the arguments Bundle rather than into fields, so the fragment can read
         * them again after it is recreated.
         */
        fun newInstance(error: String, heading: String, emailID: String) =
            LoginErrorFragment().apply {
                arguments = Bundle().apply {
                    putString(ERROR_MSG, error)
                    putString(HEADING, heading)
                    putString(EMAIL_ID, emailID)

                }
            }
    }

    // Holds the message code; it stays null when no arguments exist, and the else branch then sets
    // the message text to null.
    private var errData: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_error, container, false)
    }

    /**
     * Invokes after view created
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        var errMsg: String?
        var heading: String?


        val bundle = this.arguments

        if (bundle != null) {
            errMsg = bundle.getString(ERROR_MSG)
            heading = bundle.getString(HEADING)
            errData = errMsg
            headError.text = heading

        }

        // The codes match exactly and are case-sensitive, so "Staff" falls through and is shown as
        // raw text.
        when (errData) {
            "notAStudent" -> {
                errorMessage.text = getString(R.string.notAstudent_login)
                AnalyticsApplication.sendFireBaseEvent(requireActivity(), "login_users_disabled", "not_a_student_logged")
            }
            "staff" -> {
                errorMessage.text = getString(R.string.staff_login)
                AnalyticsApplication.sendFireBaseEvent(requireActivity(), "login_staff_disabled", "staff_logged")
            }
            "prospectWithoutTrail" -> {
                errorMessage.text = getString(R.string.prospectWithoutTrail_login)
                AnalyticsApplication.sendFireBaseEvent(requireActivity(), "login_prospect_disabled", "prospect_user_logged")
            }
            else -> errorMessage.text = errData
        }




        backToLogin.setOnClickListener {

            //call backpress on click of backPress
            val parent = this.activity as LoginActivity?
            if (parent != null) {
                // Passes the heading as it is currently displayed, before navigating back, so
                // LoginActivity has it when the previous screen returns.
                parent.getErrorMsg(headError.text.toString())
            }
            //go back to the previous screen
            if (parent != null) {
                parent.onBackPressed()
            }
        }
    }


}
