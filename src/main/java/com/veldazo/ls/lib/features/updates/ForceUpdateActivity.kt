/*
 * Shows an app update prompt whose update button opens the store address passed in the launching
 * intent, and whose skip link either continues into the app or returns to the caller. Every exit
 * first calls SharedContext.setForceUpdateFinished(true). The back key is disabled, so leaving the
 * screen needs one of these two actions.
 */
package com.veldazo.ls.lib.features.updates

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.utils.HelperFunctions

class ForceUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_force_update)

        // Missing extras give false here, so only an explicit true selects the onboarding route.
        val onboarding = intent?.extras?.getBoolean("onboarding") == true
        val status = intent.getStringExtra("status")
        val appUrl = intent.getStringExtra("appUrl")


        //to do force update
        findViewById<Button>(R.id.updateButton).setOnClickListener {
            SharedContext.setForceUpdateFinished(true)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(appUrl)
            startActivity(intent)
        }

        //only when optional skip button becomes visible for required its hide
        if (status == "Required") {
            findViewById<TextView>(R.id.skipUpdate).visibility = View.GONE
        }

        findViewById<TextView>(R.id.skipUpdate).setOnClickListener {

            // When SharedContext reports a required update, skipping routes forward: to login with
            // the onboarding flag if this intent or SharedContext marks an onboarding user,
            // otherwise to the dashboard.
            if (SharedContext.isUpdateRequired()) {
                SharedContext.setForceUpdateFinished(true)
                if(onboarding){
                    goToOnBoarding()
                }else{
                    if (SharedContext.isOnBoardingUser()) {
                        goToOnBoarding()
                    }else{
                        navigateToDashboard()
                    }
                }

            } else {
                SharedContext.setForceUpdateFinished(true)
                val intent = Intent()
                intent.putExtra("token", getIntent().getStringExtra("token"))
                // Result code 2 hands the passed-in token back to the launching activity.
                setResult(2, intent)
                // Calls the superclass directly because this class overrides onBackPressed to
                // ignore the back key.
                super.onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
      // do nothing
    }

    private fun goToOnBoarding() {
        val intent = Intent(this@ForceUpdateActivity, LoginActivity::class.java)
        intent.putExtra("onboarding", true)
        startActivity(intent)
        // Finishing keeps this screen out of the back stack after navigating away.
        finish()
    }

    private fun navigateToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }
}
