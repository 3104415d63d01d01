package com.veldazo.ls.lib.application

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rollbar.android.Rollbar
import com.veldazo.ls.lib.features.dashboard.DashboardActivity

/**
 * Base of the app's launcher: hands the application context to the library, starts error
 * reporting and reads a deep link (the page name as the last path segment or host of the
 * launch Intent's data, e.g. ".../booking").
 */
open class SplashActivity : AppCompatActivity() {
    protected var hasDeeplink = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.context = applicationContext
        setData()
    }

    fun initRollbar(environment: String) {
        Rollbar.init(this, RollbarConfig.ACCESS_TOKEN, environment)
    }

    /** Reads the deep link of the launch Intent, if any. */
    fun setData() {
        val event = intent?.data?.let { it.lastPathSegment ?: it.host }
        hasDeeplink = !event.isNullOrEmpty()
        if (hasDeeplink) SharedContext.setDeeplinkEvent(event)
    }

    /** Opens the dashboard, which shows the page the deep link names. */
    fun getDataFromUrl() {
        hasDeeplink = false
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }
}
