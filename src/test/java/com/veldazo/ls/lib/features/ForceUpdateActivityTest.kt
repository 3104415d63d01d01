/*
 * Robolectric tests of the version check that runs on a signed-in start. startWithVersions sets
 * the server's current and minimum versions and runs the splash until it opens the update screen
 * for a result. It then builds that screen from the request intent. When the two versions are
 * equal, only the store link is offered. When the minimum is lower, the update can be skipped, and
 * the result is fed back into the kept splash, which then goes on to the dashboard.
 */
package com.veldazo.ls.lib.features

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belronor.wallstreetenglish.nsechina.prodchina.SplashScreenActivity
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.updates.ForceUpdateActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.EntryRoutes
import testsupport.idleUntil
import testsupport.startServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForceUpdateActivityTest {
    /**
     * Kept between the helper and the test body so the skip test can hand the update screen's
     * result back to the same splash instance.
     */
    private lateinit var splash: SplashScreenActivity

    /** A signed-in start with the server's versions given; returns the update screen the splash opens. */
    private fun startWithVersions(current: String, minimum: String): ForceUpdateActivity {
        startServer()
        SharedContext.logoutUser()
        EntryRoutes.currentVersion = current
        EntryRoutes.minimumVersion = minimum
        // Consent is marked accepted and a student token stored so the splash passes the consent
        // screens and reaches the version check.
        Session.preferences.updatePrivacyPolicyEnabledUser(true)
        Session.preferences.saveToken(JSONObject(EntryRoutes.issueTokens(EntryRoutes.byName("student")).toString()))
        splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The update screen is opened with startActivityForResult after a server round trip, so
        // the test waits for that request rather than a fixed delay.
        idleUntil { shadowOf(splash).peekNextStartedActivityForResult() != null }
        val request = shadowOf(splash).nextStartedActivityForResult
        // Clearing the queue means later reads of the splash's started activities see only what
        // follows the update screen.
        shadowOf(splash).clearNextStartedActivities()
        assertEquals(2, request.requestCode)
        // Building from the request intent gives the update screen the same extras the splash
        // sent.
        return Robolectric.buildActivity(ForceUpdateActivity::class.java, request.intent).setup().get()
    }

    @Test
    fun requiredUpdateOffersOnlyTheStore() {
        // Current and minimum both 7.0.0: the installed app is below the minimum, so the update is
        // required.
        val update = startWithVersions("7.0.0", "7.0.0")
        assertEquals(View.GONE, update.findViewById<TextView>(R.id.skipUpdate).visibility)
        // A required update cannot be dismissed with back.
        update.onBackPressed()
        assertFalse(update.isFinishing)
        update.findViewById<Button>(R.id.updateButton).performClick()
        val store = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(EntryRoutes.appUrl, store.dataString)
        assertTrue(SharedContext.forceUpdateFinished)
    }

    @Test
    fun recommendedUpdateCanBeSkippedBackToTheSplash() {
        // Minimum 6.0.0 below current 7.0.0: the update is only recommended, so skip shows.
        val update = startWithVersions("7.0.0", "6.0.0")
        val skip = update.findViewById<TextView>(R.id.skipUpdate)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        assertTrue(update.isFinishing)
        assertEquals(2, shadowOf(update).resultCode)
        // The skip result carries the stored access token back under "token".
        assertEquals(Session.preferences.accessToken, shadowOf(update).resultIntent.getStringExtra("token"))

        // Delivers the update screen's result to the splash as if the update screen had returned,
        // with result code 2, which the splash answers by opening the dashboard.
        shadowOf(splash).receiveResult(update.intent, 2, shadowOf(update).resultIntent)
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(DashboardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
