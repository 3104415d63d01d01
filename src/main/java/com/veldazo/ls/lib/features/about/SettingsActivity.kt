/*
 * Shows the microphone permission as a switch that mirrors whether RECORD_AUDIO is granted, and
 * sends the user to the system app-details screen instead of letting the switch change anything
 * itself. onResume re-reads the grant state each time the screen returns to the foreground, so a
 * change made in system settings shows up on return, then logs the screen to analytics.
 * checkPermissions pairs getPermissionList and getPermissionMenu by index, so both lists must keep
 * the same order and length.
 */
package com.veldazo.ls.lib.features.about

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.switchmaterial.SwitchMaterial
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.utils.HelperFunctions

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_settings)

        // Returning true on the press consumes the gesture, so the switch never flips from a tap;
        // its checked state is set only by checkPermissions.
        findViewById<SwitchMaterial>(R.id.toggleMicrophone).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                openAppSettings()
                true
            }  else {
                false
            }
        }

        findViewById<ImageView>(R.id.settingsBack).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked here rather than in onCreate so the switch reflects any change made in the
        // settings screen opened by openAppSettings once the user comes back.
        checkPermissions()
        AnalyticsApplication.sendFireBaseScreen(
            this,
            "settings",
            "SettingsActivity"
        )
        AnalyticsApplication.sendFireBaseEvent(
            this,
            "settings",
            "SettingsActivity"
        )
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package" scheme with this app's own package name makes the intent open this app's
        // details page.
        val uri: Uri = Uri.fromParts("package", this.getPackageName(), null)
        intent.data = uri
        startActivity(intent)
    }

    private fun togglePermissions(img: CompoundButton, allow: Boolean) {
        img.isChecked = allow
    }

    private fun getPermissionList() : ArrayList<String> = arrayListOf(RECORD_AUDIO)

    private fun getPermissionMenu() : ArrayList<CompoundButton> {
        val toggleMic: SwitchMaterial = findViewById(R.id.toggleMicrophone)
        return arrayListOf(
            toggleMic,
            )
    }

    /**
     * Each permission maps to the switch at the same index, for example RECORD_AUDIO at index 0
     * maps to toggleMicrophone at index 0, which ends up checked when granted and unchecked
     * otherwise.
     */
    private fun checkPermissions() {
        if (getPermissionList().isNotEmpty()) {
            getPermissionList().forEachIndexed { index, permission ->
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    togglePermissions(getPermissionMenu()[index], true)
                } else {
                    togglePermissions(getPermissionMenu()[index], false)
                }
            }
        }
    }
}
