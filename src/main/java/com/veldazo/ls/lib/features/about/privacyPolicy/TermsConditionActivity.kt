/*
 * Shows the bundled terms or privacy text as a scrolling list and records whether the user accepts
 * or declines it. onCreate reads a JSON asset and maps it through Gson into PrivacyPolicyData rows
 * for PolicyAdapter. It then uses SharedContext and Session flags to choose the prompt text,
 * whether the back arrow shows, and the button labels. Both buttons call updateTermsPolicy:
 * accepting either stores the flag locally or calls WebServices.updatePrivacyPolicy and then the
 * onboarding step, and one of the move or navigate methods ends the screen. Declining asks for
 * confirmation first, and network failures go to errorView, whose snackbar retries acceptance.
 */
package com.veldazo.ls.lib.features.about.privacyPolicy

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.onboarding.OnboardingIntegration
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONArray

class TermsConditionActivity : AppCompatActivity() {
    /**
     * Holds the most recent error snackbar; each errorView call replaces it.
     */
    private var snackBar: CustomSnackbar? = null
    /**
     * okButton, cancelButton, title and message are set in onCreate and read only by the decline
     * dialog in updateTermsPolicy, so reading them before onCreate sets them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var okButton: String
    private lateinit var cancelButton: String
    private lateinit var title: String
    private lateinit var message: String
    /**
     * Android calls this instead of recreating the activity when the activity handles the change
     * itself, so the tablet width is applied again for the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        changeWidth()
    }

    /**
     * Acts only on tablets; in landscape the list container is narrowed to the width_in_dp
     * dimension, which getDimensionPixelSize converts to whole pixels for the current density.
     */
    private fun changeWidth() {
        if (Session.isTablet) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = findViewById<LinearLayout>(R.id.termsScrollView).layoutParams
                layoutParams.width =
                    resources.getDimensionPixelSize(R.dimen.width_in_dp)
                // Assigning the params back through the setter makes the view request a new layout
                // with the changed width.
                findViewById<LinearLayout>(R.id.termsScrollView).layoutParams =
                    layoutParams
            } else {
                val layoutParams = findViewById<LinearLayout>(R.id.termsScrollView).layoutParams
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_condition)
        HelperFunctions.setOrientation(this)
        // Runs after setContentView because findViewById needs the inflated layout.
        changeWidth()
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val gson = Gson()
        val policy = readJSONFromAsset()
        // A TypeToken is needed because ArrayList's element type is erased at runtime, and Gson
        // would otherwise not know to build PrivacyPolicyData items.
        val listType = object : TypeToken<ArrayList<PrivacyPolicyData>>() {}.type
        // The asset text must be a JSON array; JSONArray throws JSONException otherwise. For
        // example, an asset holding two objects gives two rows in the adapter.
        val array = JSONArray(policy)
        val privacyPolicyList: ArrayList<PrivacyPolicyData> = gson.fromJson(array.toString(), listType)
        val adapter = PolicyAdapter(this, privacyPolicyList)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Three outcomes: policy enabled while Session.preferences.isChinaApp is set and the token
        // is invalid shows the privacy-policy prompt and hides back; policy enabled otherwise
        // hides the prompt and shows back; policy not enabled shows the terms-of-use prompt and
        // hides back.
        if (SharedContext.isPrivacyPolicyEnabled) {
            if (Session.preferences.isChinaApp && !SharedContext.isTokenValid()) {
                findViewById<RelativeLayout>(R.id.agreeTermsMessage).visibility = View.VISIBLE
                findViewById<TextView>(R.id.acceptText).text =
                    Html.fromHtml("By clicking I Agree below, you agree to our <b>Privacy Policy</b>")
                findViewById<ImageView>(R.id.termsBack).visibility = View.GONE
            } else {
                findViewById<RelativeLayout>(R.id.agreeTermsMessage).visibility = View.GONE
                findViewById<ImageView>(R.id.termsBack).visibility = View.VISIBLE
            }
        } else {
            findViewById<RelativeLayout>(R.id.agreeTermsMessage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.acceptText).text =
                Html.fromHtml("By clicking I Agree below, you agree to our <b>Terms of Use</b>")
            findViewById<ImageView>(R.id.termsBack).visibility = View.GONE
        }
        // These literals label the decline and accept buttons and the dialog actions; the other
        // branch takes its labels from resources or fixed English text.
        if (SharedContext.isChinaApp) {
            findViewById<Button>(R.id.declinePolicy).text = "拒绝"
            findViewById<Button>(R.id.acceptPolicy).text = "接受"
            okButton = "接受"
            cancelButton = "拒绝"

            title = getString(R.string.are_you_sure_china)
            message = getString(R.string.decline_text_china)
        } else {
            okButton = "OK"
            cancelButton = "CANCEL"
            findViewById<Button>(R.id.declinePolicy).text = getString(R.string.decline)
            findViewById<Button>(R.id.acceptPolicy).text = getString(R.string.i_agree)

            title = getString(R.string.are_you_sure)
            message = getString(R.string.decline_text_terms_of_use)
        }

        // The back arrow is only visible under the same condition that onBackPressed checks, so
        // tapping it always leaves the screen.
        findViewById<ImageView>(R.id.termsBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.acceptPolicy).setOnClickListener {
            updateTermsPolicy(true)
        }
        findViewById<Button>(R.id.declinePolicy).setOnClickListener {
            updateTermsPolicy(false)
        }
    }

    private fun readJSONFromAsset(): String? {
        return try {
            val fileName =
                if (SharedContext.isChinaApp) "terms_condition.json" else "terms_condition_row.json"
            assets.open(fileName).bufferedReader().use {
                it.readText()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * msg is true for accept and false for decline. The loading overlay is shown first and is
     * hidden again on the server success path, on decline, and in the handled errorView cases.
     */
    private fun updateTermsPolicy(msg: Boolean) {
        findViewById<LinearLayout>(R.id.loadingTermsPolicy).visibility = View.VISIBLE
        if (msg) {
            // In this mode acceptance is only stored in local preferences, and no server call is
            // made.
            if (Session.preferences.isChinaApp) {
                startActivity(Intent(this, LoginActivity::class.java))
                Session.preferences.updatePrivacyPolicyEnabledUser(true)
                finish()
            } else {
                // The first lambda handles success and the second gets the failure kind. On
                // success the acceptance is stored before the onboarding step is fetched, and a
                // failed fetch falls back to the dashboard.
                WebServices.updatePrivacyPolicy(
                    {
                        findViewById<LinearLayout>(R.id.loadingTermsPolicy).visibility = View.GONE
                        Session.preferences.updatePrivacyPolicyEnabledUser(true)
                        // Trial users end on the welcome path: a validated step triggers
                        // onboarding first, and a reply without a response key is stored as the
                        // current step before moving on.
                        if (SharedContext.isTrailUser)
                                WebServices.getOnBoardingCurrentStep({ res ->
                                    if (HelperFunctions.validateOnBoarding(res)) {
                                        WebServices.triggerOnBoarding(
                                            { moveToWelcomeScreen() },
                                            { navigateToDashBoard() })
                                    } else {
                                        if (!res.has("response"))
                                            OnboardingIntegration.updateOnboardingCurrentStep(res)
                                        moveToWelcomeScreen()
                                    }
                                }, { navigateToDashBoard() })
                        else
                            WebServices.getOnBoardingCurrentStep({ res ->
                                if (HelperFunctions.validateOnBoarding(res)) {
                                        WebServices.triggerOnBoarding(
                                            { moveToNext() },
                                            { navigateToDashBoard() })
                                    }
                                    else  if(res.has("response")){
                                    navigateToDashBoard()
                                }
                                    else {
                                        OnboardingIntegration.updateOnboardingCurrentStep(res)
                                    moveToNext()
                                }
                            },
                                { navigateToDashBoard() })
                    },
                    {
                        errorView(it)
                    })
            }
        } else {
            findViewById<LinearLayout>(R.id.loadingTermsPolicy).visibility = View.GONE

            // The first action lambda does nothing, so the user stays on this screen. The second
            // action closes every activity in the task in the isChinaApp case; otherwise it clears
            // cached images, logs the user out and returns to login.
            HelperFunctions.showActionAlertDialog(
                this, title, message,
                cancelButton, okButton, { }, {
                    if (Session.preferences.isChinaApp)
                        finishAffinity() else {
                        WebServices.clearCacheImage()
                        SharedContext.logoutUser()
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                },
                R.color.privacy_decline
            )
        }
    }

    /**
     * Opens login with the policy extra set, and finish removes this screen from the back stack.
     */
    internal fun moveToWelcomeScreen() {
        val next =
            Intent(this, LoginActivity::class.java)
        next.putExtra("policy", true)
        startActivity(next)
        finish()
    }

    /**
     * Same as moveToWelcomeScreen but flags login with the onboarding extra instead.
     */
    internal fun moveToNext() {
        startActivity(
            Intent(
                this,
                LoginActivity::class.java
            ).putExtra("onboarding", true)
        )
        finish()
    }

    fun navigateToDashBoard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    /**
     * No-connection and timeout share the INTERNET snackbar type and sync errors use the API type.
     * Each retry action re-runs the accept path, while any other error kind is only logged.
     */
    private fun errorView(data: CustomVolley.ErrorMsg) {
        when (data) {
            CustomVolley.ErrorMsg.NoConnectionError -> {
                snackBar =
                    CustomSnackbar.make(
                        findViewById(R.id.termsRoot),
                        CustomSnackbar.Type.INTERNET
                    ) {
                        updateTermsPolicy(true)
                    }
                findViewById<LinearLayout>(R.id.loadingTermsPolicy).visibility = View.GONE
                snackBar?.show()
            }
            CustomVolley.ErrorMsg.TimeoutError -> {
                snackBar =
                    CustomSnackbar.make(
                        findViewById(R.id.termsRoot),
                        CustomSnackbar.Type.INTERNET
                    ) {
                        updateTermsPolicy(true)
                    }
                findViewById<LinearLayout>(R.id.loadingTermsPolicy).visibility = View.GONE
                snackBar?.show()
            }
            CustomVolley.ErrorMsg.SyncError -> {
                snackBar =
                    CustomSnackbar.make(
                        findViewById(R.id.termsRoot),
                        CustomSnackbar.Type.API
                    ) {
                        updateTermsPolicy(true)
                    }
                findViewById<LinearLayout>(R.id.loadingTermsPolicy).visibility = View.GONE
                snackBar?.show()
            }
            else -> Log.e("Error", "unknownError")

        }
    }

    // Back navigation is only allowed once the privacy policy has been accepted
    override fun onBackPressed() {
        // The condition matches the one in onCreate that shows the back arrow, so back does
        // nothing while the arrow is hidden.
        if (SharedContext.isPrivacyPolicyEnabled &&
            !(Session.preferences.isChinaApp && !SharedContext.isTokenValid()))
            super.onBackPressed()
    }
}
