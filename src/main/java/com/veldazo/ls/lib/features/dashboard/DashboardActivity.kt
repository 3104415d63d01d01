package com.veldazo.ls.lib.features.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.about.SettingsActivity
import com.veldazo.ls.lib.features.about.AboutActivity
import com.veldazo.ls.lib.features.dashboard.fragments.BookedClassFragment
import com.veldazo.ls.lib.features.dashboard.fragments.HomeFragment
import com.veldazo.ls.lib.features.dashboard.fragments.MoreFragment
import com.veldazo.ls.lib.features.dashboard.fragments.MyProgressDashboardFragment
import com.veldazo.ls.lib.features.dashboard.viewModel.ProgressViewModel
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.features.profile.ProfileActivity
import java.lang.ref.WeakReference

/**
 * The signed-in student's main screen: tabs Home, booked classes ("events"), progress
 * ("gradeBook") and More, a loader over them, and the screens the tabs open.
 */
class DashboardActivity : AppCompatActivity() {

    /** Set when the dashboard is opened to start an English Anytime session right away. */
    var openIap: Boolean = false

    private lateinit var tabs: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        instance = WeakReference(this)
        openIap = intent.getBooleanExtra(OPEN_IAP, false)

        tabs = findViewById(R.id.dashboardTabs)
        tabs.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        if (savedInstanceState == null) {
            ViewModelProviders.of(this).get(ProgressViewModel::class.java).bannerData()
            showTab(R.id.tabHome)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance?.get() == this) {
            instance = null
        }
    }

    private fun showTab(tabId: Int) {
        val fragment: Fragment = when (tabId) {
            R.id.tabEvents -> BookedClassFragment()
            R.id.tabGradeBook -> MyProgressDashboardFragment()
            R.id.tabMore -> MoreFragment.newInstance()
            else -> HomeFragment.newInstance()
        }
        supportFragmentManager.beginTransaction().replace(R.id.dashboardContainer, fragment).commit()
    }

    private fun selectTab(tabId: Int) {
        if (tabs.selectedItemId != tabId) {
            tabs.selectedItemId = tabId
        }
    }

    fun isLoading(loading: Boolean) {
        findViewById<View>(R.id.dashboardLoading).visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun isLoadingWhite(loading: Boolean) {
        findViewById<View>(R.id.dashboardLoadingWhite).visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** Opens what a row of the More tab names: "Profile", "about", "settings", or "Login" after log out. */
    fun navigation(target: String) {
        when (target) {
            "Profile" -> {
                // A pending "profile" deep link is consumed here, so returning does not reopen it.
                if (SharedContext.getDeeplinkEvent() == "profile") SharedContext.setDeeplinkEvent(null)
                startActivity(Intent(this, ProfileActivity::class.java))
            }
            "about" -> startActivity(Intent(this, AboutActivity::class.java))
            "settings" -> startActivity(Intent(this, SettingsActivity::class.java))
            "Login" -> {
                startActivity(Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
    }

    /** Shows the booked-classes tab (also for a pending "booking" deep link, which it consumes). */
    fun navigateToEvents() {
        SharedContext.setDeeplinkEvent(null)
        selectTab(R.id.tabEvents)
    }

    /** Shows the progress tab (also for a pending "gradeBook" deep link, which it consumes). */
    fun navigateToGradebook() {
        SharedContext.setDeeplinkEvent(null)
        selectTab(R.id.tabGradeBook)
    }

    /** The profile opens from the More tab, which handles a pending "profile" deep link. */
    fun navigateToProfile() {
        selectTab(R.id.tabMore)
    }

    companion object {
        const val OPEN_IAP = "openIap"

        private var instance: WeakReference<DashboardActivity>? = null

        fun getInstance(): Activity? = instance?.get()
    }
}
