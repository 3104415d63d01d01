package com.veldazo.ls.lib.features.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.application.SharedContext

/**
 * Screen shown when a Future Student User logs in; the only action is to log out
 */
class FutureStudentLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_future_student_login)
        // Logout is the only way out of this screen, and Back takes it as well.
        findViewById<Button>(R.id.futureLogout).setOnClickListener {
            logOut()
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsApplication.sendFireBaseScreen(this, "login_future_student_disabled", "FutureStudentLoginActivity")
        AnalyticsApplication.sendFireBaseEvent(this, "login_future_student_disabled", "FutureStudentLoginActivity")
    }


    /**
     * Called after back pressed
     */
    override fun onBackPressed() {
        //call for logout
        logOut()

    }

    //logout and destroy the activity
    private fun logOut() {
        // The session is cleared before the login screen starts.
        SharedContext.logoutUser()
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // Finishing keeps Back on the login screen from returning here.
        finish()
    }
}
