/*
 * Sets the screen orientation, inflates the About layout and wires four rows. Back calls
 * onBackPressed, and each of the other three starts one screen with an explicit intent: privacy
 * policy, terms, or image credits.
 */
package com.veldazo.ls.lib.features.about

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.features.about.imageCredits.ImageCreditsActivity
import com.veldazo.ls.lib.features.about.privacyPolicy.PrivacyPolicyActivity
import com.veldazo.ls.lib.features.about.privacyPolicy.TermsConditionActivity
import com.veldazo.ls.lib.utils.HelperFunctions

/** The More tab's About row: the privacy policy and terms of use (read-only once accepted) and the image credits. */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The orientation is applied before the layout is inflated.
        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_about)
        // Back goes through onBackPressed, so the normal back handling applies rather than a plain
        // finish.
        findViewById<View>(R.id.aboutBack).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.aboutPrivacyPolicy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        findViewById<View>(R.id.aboutTerms).setOnClickListener {
            startActivity(Intent(this, TermsConditionActivity::class.java))
        }
        findViewById<View>(R.id.aboutImageCredits).setOnClickListener {
            startActivity(Intent(this, ImageCreditsActivity::class.java))
        }
    }
}
