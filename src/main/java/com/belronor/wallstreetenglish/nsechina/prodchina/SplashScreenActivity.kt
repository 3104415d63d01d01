/*
 * Routes a launching user from the splash screen to the privacy policy, login, a force-update
 * prompt, onboarding, a deeplink or the dashboard. onCreate runs navigate after a 3000 ms delay
 * only while SharedContext.splashShown is false, and sets that flag so later creations route at
 * once. navigate checks consent and tokens, and handleValidToken then runs the compatibility
 * check, which either opens ForceUpdateActivity for result or goes on to triggerOnBoarding.
 * triggerOnBoarding and getOnBoardingModel read the onboarding state and contents to choose the
 * next screen. Connection, timeout and sync failures show a snackbar through errorShown, whose
 * retry repeats the failed step.
 */
package com.belronor.wallstreetenglish.nsechina.prodchina

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import com.google.gson.Gson
import com.swrve.sdk.SwrveSDK
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.application.SplashActivity
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.features.about.privacyPolicy.PrivacyPolicyActivity
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.features.updates.ForceUpdateActivity
import com.veldazo.ls.lib.onboarding.OnboardingIntegration
import com.veldazo.ls.lib.onboarding.view.OnboardingActivityLS
import com.veldazo.ls.lib.swrve.SwrveEventsIntegration
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.interaction.onboarding.OnboardingFlow
import com.veldazo.sdk.interaction.onboarding.model.data.OnboardingContents
import org.json.JSONObject

class SplashScreenActivity : SplashActivity() {

    val TAG: String = SplashScreenActivity::class.java.simpleName
    private var snackBar: CustomSnackbar? = null
    private var splashHandler: Handler? = null
    /**
     * Held as a field so that onDestroy can remove this same instance from the handler.
     */
    private val splashRunnable = Runnable { navigate() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        HelperFunctions.setOrientation(this)
        initRollbar("prodWorld")
        Session.preferences.isChinaApp(true)

        if (!SharedContext.splashShown) {
            SharedContext.splashShown = true
            splashHandler = Handler(Session.mainLooper)
            splashHandler?.postDelayed(splashRunnable, 3000L)
        } else {
            navigate()
        }
    }

    private fun navigate() {
        // Without privacy consent the policy screen comes first, whatever state the tokens are in.
        if (SharedContext.isPrivacyPolicyEnabled) {
            when {
                // The access token is tested first, so a refresh happens only when it is invalid.
                SharedContext.isTokenValid() -> {
                    handleValidToken()
                }
                // This second check tests the stored refresh token against the stored session
                // expiry time.
                SharedContext.isTokenValid(Session.preferences.refreshToken,
                    Session.preferences.sessionExpiryTime) -> {
                    // A failed refresh shows a retry snackbar whose retry repeats this routing.
                    SharedContext.refreshToken({ handleValidToken() }, { errorShown(it) { navigate() } })
                }
                else -> {
                    // Reached when neither the access token nor the refresh token passes its
                    // check.
                    navigateToLogin()
                }
            }
        } else {
            val i = Intent(this, PrivacyPolicyActivity::class.java)
            startActivity(i)
            finish()

        }
    }

    /**
     * Sends the access token and the installed version name, and parses the reply as a
     * ForceUpdateResponse.
     */
    private fun forceUpdateCheck() {
        SwrveEventsIntegration.setInstance(application)
        val accessToken = Session.preferences.accessToken
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName

        WebServices.checkCompatibility(accessToken,
            versionName,
            { deviceRegistrationObserver ->
                val res: LoginActivity.ForceUpdateResponse = Gson().fromJson(deviceRegistrationObserver, LoginActivity.ForceUpdateResponse::class.java)
                val update: String = res.update
                // Once SharedContext.forceUpdateFinished is set, the update field is ignored and
                // the flow goes to the deeplink or to onboarding.
                if (SharedContext.forceUpdateFinished) {
                    if (hasDeeplink) {
                        getDataFromUrl()
                    } else {
                        triggerOnBoarding()
                    }
                } else {
                    // The deeplink-selected flag is consumed here: it is reset and this response
                    // ends without any navigation.
                    if (SharedContext.isDeeplinkSelected) {
                        SharedContext.isDeeplinkSelected = false
                        return@checkCompatibility
                    }
                    // Only "Recommended" or "Required" opens the update screen; any other value
                    // goes straight to onboarding.
                    if (update == "Recommended" || update == "Required") {
                        val intent = Intent(this, ForceUpdateActivity::class.java)
                        intent.putExtra("status", res.update)
                        intent.putExtra("appUrl", res.appUrl)
                        intent.putExtra("token",
                            Session.preferences.accessToken)
                        // Request code 2 is what onActivityResult tests to resume with
                        // triggerOnBoarding when this screen returns.
                        startActivityForResult(intent, 2)
                    } else {
                        triggerOnBoarding()
                    }
                }
            }, { errorShown(it) })

    }

    /**
     * The default retry re-runs the compatibility check, while navigate passes its own retry that
     * repeats the routing. Error kinds other than the three handled below show nothing.
     */
    private fun errorShown(msg: CustomVolley.ErrorMsg, retry: () -> Unit = { forceUpdateCheck() }) {
        when (msg) {
            CustomVolley.ErrorMsg.NoConnectionError, CustomVolley.ErrorMsg.TimeoutError -> {
                val layout: ViewGroup = findViewById(R.id.rootSplashChina)
                // The retry action repeats the failed call (by default the compatibility check),
                // and each error replaces the snackbar reference.
                snackBar = CustomSnackbar.make(layout, CustomSnackbar.Type.INTERNET) {
                    retry()
                }
                snackBar?.show()
            }

            // Sync errors use the API snackbar type rather than the internet type, but retry the
            // same way.
            CustomVolley.ErrorMsg.SyncError -> {
                val layout: ViewGroup = findViewById(R.id.rootSplashChina)
                snackBar = CustomSnackbar.make(layout, CustomSnackbar.Type.API) {
                    retry()
                }
                snackBar?.show()
            }

            else -> {
            }
        }
    }



    /**
     * Login is opened with the "onboarding" extra set to true, and the splash screen finishes.
     */
    fun moveToNext() {
        Log.i(TAG, "Show Onboarding")
        startActivity(Intent(this, LoginActivity::class.java).putExtra("onboarding", true))
        finish()
    }



    private fun navigateToLogin() {
        Log.i(TAG, "Show login")


        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    fun navigateToDashBoard() {
        Log.i(TAG, "Show dashboard")

        // User properties are pushed to Swrve before the dashboard opens.
        SharedContext.updateUserPropertiesToSwrve {
            SwrveSDK.userUpdate(it)
        }
        startActivity(Intent(this, DashboardActivity::class.java))

        finish()
    }

    private fun triggerOnBoarding() {
        WebServices.getOnBoardingCurrentStep({ res ->

            if (HelperFunctions.validateOnBoarding(res)) {
                WebServices.triggerOnBoarding({
                    moveToNext()
                }, {
                    Log.e(TAG, "OB Trigger API failed $it")
                    navigateToDashBoard()
                })
            } else {
                //if user's onboarding has already completed
                if (res.has("response")) {
                    // A "response" key in the step reply is taken to mean that onboarding is
                    // complete.
                    SharedContext.onBoardingCompleted = true
                    if (hasDeeplink) {
                        getDataFromUrl()
                    } else {
                        navigateToDashBoard()
                    }
                }
                else if (hasDeeplink && res.has("response")) {
                    getDataFromUrl()
                } //For onboarding Users
                else {
                    // Otherwise the step is stored and the user is marked as onboarding. For
                    // example, currentStep 0 opens login with onboarding, while step 3 fetches the
                    // onboarding contents.
                    OnboardingIntegration.updateOnboardingCurrentStep(res)
                    SharedContext.onBoardingUser = true

                    if (res.getInt("currentStep") == 0) {
                        moveToNext()
                    } else {
                        getOnBoardingModel(res)
                    }
                }
            }
        }, {
            Log.e(TAG, "OB Content API failed $it")
            // The failure value is compared with "completed": equal goes to the dashboard, and
            // anything else goes to login with onboarding.
            if (!it.equals("completed")) {
                moveToNext()
            } else {
                navigateToDashBoard()
            }
        })
    }

    private fun getOnBoardingModel(res: JSONObject) {

        // The step is stored only when the reply has no "response" key.
        if (!res.has("response"))
            OnboardingIntegration.updateOnboardingCurrentStep(res)

        WebServices.getOnboardingContents({

            Log.i(TAG, "Onboarding Started")
            val contents = Gson().fromJson(it.toString(), OnboardingContents::class.java)
            OnboardingIntegration.updateOnboardingContent(contents)
            // The step is read back after the contents are stored. If it is null the dashboard
            // opens. A "completed" key that is false opens the onboarding screen as a first-time
            // run. A missing key or a true value opens the dashboard.
            val obs = OnboardingIntegration.getOnboardingCurrentStep()
            if (obs == null) {
                navigateToDashBoard()
            } else {
                if (obs.has("completed") && !obs.getBoolean("completed")) {
                    OnboardingFlow.setOnboardingFirstTime(true)
                    Log.i(TAG, "show OB LS page")
                    startActivity(Intent(this, OnboardingActivityLS::class.java))
                    finish()
                } else {
                    navigateToDashBoard()
                }
            }

        }, {
            Log.e(TAG, "OB Content API failed $it")
            navigateToDashBoard()
        })

    }

    override fun onDestroy() {
        // Removing the pending runnable stops navigate from starting activities after this one is
        // destroyed.
        splashHandler?.removeCallbacks(splashRunnable)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When SharedContext.viaLogin is set, the whole task is closed instead of routing onward.
        if (SharedContext.viaLogin) {
            finishAffinity()
        } else {
            // After setData, onboarding runs again only if there is a deeplink or the result came
            // from the update screen with code 2.
            setData()
            //will go for on boarding trigger api
            if (hasDeeplink || requestCode == 2) {
                triggerOnBoarding()
            }
        }
    }

    private fun handleValidToken() {
        Log.d("session_login", "true")

        if (SharedContext.isPrivacyPolicyEnabled) {
            Session.preferences.isUserLoggedIn(true)
            // When there is a deeplink and the update check has already finished, the
            // compatibility call is skipped.
            if (hasDeeplink && SharedContext.forceUpdateFinished) {
                triggerOnBoarding()
            } else {
                forceUpdateCheck()
            }
        } else {
            Log.i(TAG, "Show privacy policy")
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            finish()

        }
    }
}
