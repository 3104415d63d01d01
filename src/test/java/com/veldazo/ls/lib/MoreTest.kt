/*
 * Tests the dashboard's More tab and the screens it opens: profile, settings, about, support, log
 * out and the workbook library. It also checks the settings microphone switch and the
 * image-credits lists. Started screens are read from the shadow's recorded intents rather than
 * run. Where a test needs the next screen, it builds that activity itself from the recorded
 * intent. Between taps on More rows the looper is advanced 150 ms, because the rows ignore taps
 * for a short time after one is taken.
 */
package com.veldazo.ls.lib

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.about.AboutActivity
import com.veldazo.ls.lib.features.about.SettingsActivity
import com.veldazo.ls.lib.features.about.imageCredits.ImageCreditsActivity
import com.veldazo.ls.lib.features.about.imageCredits.LevelCreditsActivity
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.signedIn
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.features.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    @Test
    fun moreRowsOpenTheirScreensAndLogOutEndsTheSession() {
        signedIn("student")
        // The China-app setting leads to the support-form path checked further down.
        Session.preferences.isChinaApp(true)
        val activity = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java)).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.dashboardTabs).selectedItemId = R.id.tabMore
        idleUntil { activity.findViewById<View>(R.id.logOut) != null }
        assertEquals("Li Wei", activity.findViewById<TextView>(R.id.userName).text.toString())

        activity.findViewById<View>(R.id.myProfile).performClick()
        // nextStartedActivity removes each intent it returns, so every assertion sees only the
        // screen opened by the tap just before it.
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        activity.findViewById<View>(R.id.settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The rows take taps again 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        activity.findViewById<View>(R.id.about).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))

        // Support (China app, not a trial) opens the support form with the student's login and contacts.
        activity.findViewById<View>(R.id.support).performClick()
        var form: Intent? = null
        // The support intent arrives later than the other rows' intents, so the test waits for it
        // and keeps it through also.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { form = it } != null }
        assertEquals(Intent.ACTION_VIEW, form!!.action)
        // The form address must carry the student's login and fixed device fields.
        assertTrue(form!!.dataString!!.contains("login=student&device=mobile&browser=other&os=android&email="))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        activity.findViewById<View>(R.id.logOut).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The log-out confirmation is accepted, and the looper is idled so the log-out steps run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(SharedContext.isTokenValid())
        assertTrue(activity.isFinishing)
        // The consent stays given, so a restart goes from the splash straight to the login screen.
        assertTrue(SharedContext.isPrivacyPolicyEnabled())
    }

    @Test
    fun workbookRowOpensTheLibraryInPlaceOfTheDashboard() {
        signedIn("student")
        val activity = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java)).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.dashboardTabs).selectedItemId = R.id.tabMore
        idleUntil { activity.findViewById<View>(R.id.dsw) != null }
        activity.findViewById<View>(R.id.dsw).performClick()
        val library = shadowOf(activity).nextStartedActivity
        assertEquals("com.veldazo.dsw.MyLibraryActivity", library.component!!.className)
        // The default is true, so this passes only when the extra is present and false. The home
        // workbook widget sets it to true.
        assertFalse(library.getBooleanExtra("isLSDashboard", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsSwitchMirrorsTheMicrophoneGrant() {
        // No permission is granted at first, so the switch starts off.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val toggle = controller.get().findViewById<SwitchMaterial>(R.id.toggleMicrophone)
        assertFalse(toggle.isChecked)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Pause followed by resume re-reads the grant, so the switch follows the permission when
        // the screen returns.
        controller.pause().resume()
        assertTrue(toggle.isChecked)
    }

    @Test
    fun aboutOpensImageCreditsAndALevelsCredits() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.aboutImageCredits).performClick()
        val activity = Robolectric.buildActivity(ImageCreditsActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.creditsRecyclerView)
        // Measures and lays out the list by hand in a 1000 by 3000 box so the rows exist for
        // getChildAt. Index 1 is the Level 2 row.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        val row = list.getChildAt(1)
        assertEquals("Level 2", row.findViewById<TextView>(R.id.levelOneText).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.creditsLayout).visibility)
        row.findViewById<View>(R.id.levelOneText).performClick()
        // The row is laid out again after the tap so its credits section is read as expanded.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        val opened = list.getChildAt(1)
        assertEquals(View.VISIBLE, opened.findViewById<View>(R.id.creditsLayout).visibility)

        // The assessment credits link must open LevelCreditsActivity, and its title must combine
        // the level and the section.
        opened.findViewById<View>(R.id.assessmentCreditsText).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LevelCreditsActivity::class.java.name, intent.component!!.className)
        val credits = Robolectric.buildActivity(LevelCreditsActivity::class.java, intent).setup().get()
        assertEquals("Level 2 Assessment", credits.findViewById<TextView>(R.id.levelCreditsTitle).text.toString())
    }
}
