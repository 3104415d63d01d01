package com.veldazo.ls.lib.features.about.privacyPolicy

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.login.LoginActivity
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.WebServices
import kotlinx.android.synthetic.main.activity_privacy_policy.*
import org.json.JSONArray
import java.io.InputStream

/**
 * The four lateinit strings are assigned only in the not-yet-enabled branch of onCreate, and
 * updatePolicy(false) reads them for the decline dialog.
 */
class PrivacyPolicyActivity : AppCompatActivity() {
    private lateinit var okButton: String
    private lateinit var cancelButton: String
    private lateinit var title: String
    private lateinit var message: String

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs only when the activity handles the change itself instead of being recreated, so the
        // tablet width must be reapplied here.
        changeWidth()
    }

    /**
     * changeWidth updates the width of the parent layout on tablets depending on orientation
     */
    private fun changeWidth() {
        if (Session.isTablet()) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val params = scrollPolicy.layoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.width_in_dp)
                scrollPolicy.layoutParams = params
            } else {
                val params = scrollPolicy.layoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is fixed before the layout is inflated.
        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_privacy_policy)
        // Must follow setContentView, because scrollPolicy is looked up from the inflated layout.
        changeWidth()
        val mContext = this
        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        // In this mode the screen is view-only: the agree prompt is hidden and a back control is
        // shown.
        if (SharedContext.isPrivacyPolicyEnabled()) {
            privacyPolicyTitle.text = getString(R.string.privacy_policy_about_ls)
            agreeMessage.visibility = View.GONE
            privacyBack.visibility = View.VISIBLE
            if (!Session.preferences.isChinaApp) {
                policyTableHead.text = getString(R.string.row_policy_table_head)
                policy_r1_c1.text = getString(R.string.policy_row_r1_c1)
                policy_r1_c2.text = getString(R.string.policy_row_r1_c2)
                policy_r2_c1.text = getString(R.string.policy_row_r2_c1)
                policy_r2_c2.text = getString(R.string.policy_row_r2_c2)
                policy_r3_c1.text = getString(R.string.policy_row_r3_c1)
                policy_r3_c2.text = getString(R.string.policy_row_r3_c2)
                policy_r4_c1.text = getString(R.string.policy_row_r4_c1)
                policy_r4_c2.text = getString(R.string.policy_row_r4_c2)
            }
        } else {
            // China builds without a valid token get the policy table and fixed literal labels
            // instead of localized resources.
            if (Session.preferences.isChinaApp && !SharedContext.isTokenValid()) {
                policyTable.visibility = View.VISIBLE
                privacyPolicyTitle.text = "\u7528\u6237\u534f\u8bae\u4e0e\u9690\u79c1\u653f\u7b56"
                acceptText.text = Html.fromHtml("\u6211\u5df2\u9605\u8bfb\uff0c\u7406\u89e3\u5e76\u63a5\u53d7\u9690\u79c1\u653f\u7b56")
                declinePolicy.text = "\u62d2\u7edd"
                acceptPolicy.text = "\u63a5\u53d7"
                okButton = "\u63a5\u53d7"
                cancelButton = "\u62d2\u7edd"
                title =
                    getString(R.string.are_you_sure_china)
                message =
                    getString(R.string.decline_text_china)
                agreeMessage.visibility = View.VISIBLE
                privacyBack.visibility = View.GONE
            } else {
                policyTable.visibility = View.GONE
                privacyPolicyTitle.text = getString(R.string.privacy_policy_about_ls)
                acceptText.text = Html.fromHtml("By clicking I Agree below, you agree to our <b>Privacy Policy</b>")
                declinePolicy.text = getString(R.string.decline)
                acceptPolicy.text = getString(R.string.i_agree)
                okButton = "OK"
                cancelButton = "CANCEL"
                title = getString(R.string.are_you_sure)
                message =
                    getString(R.string.decline_text_terms_of_use)
            }
        }
        val gson = Gson()
        val jsonOutput: String? = readJSONFromAsset()
        val jsonArray = JSONArray(jsonOutput)
        // TypeToken keeps the generic element type, which erasure would drop, so Gson builds
        // PrivacyPolicyData items rather than maps.
        val listType = object : TypeToken<java.util.ArrayList<PrivacyPolicyData?>?>() {}.type
        val posts: java.util.ArrayList<PrivacyPolicyData> =
            gson.fromJson(jsonArray.toString(), listType)
        val adapter = PolicyAdapter(mContext, posts)
        recyclerView.adapter = adapter
        privacyBack.setOnClickListener {
            onBackPressed()
        }

        acceptPolicy.setOnClickListener {
            updatePolicy(true)
        }

        declinePolicy.setOnClickListener {
            updatePolicy(false)
        }
    }

    private fun readJSONFromAsset(): String? {
        var json: String?
        try {
            val inputStream: InputStream = if (SharedContext.isChinaApp()) {
                assets.open("privacy_policy_china.json")
            } else {
                assets.open("privacy_policy_row.json")
            }
            // use closes the reader and the underlying asset stream even if reading throws.
            json = inputStream.bufferedReader().use { it.readText() }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // A missing or unreadable asset yields null instead of propagating the exception.
            return null
        }
        return json
    }

    private fun updatePolicy(isAccepted: Boolean) {
        if (isAccepted) {
            // finish removes this screen so back from the terms screen does not return here.
            startActivity(Intent(this, TermsConditionActivity::class.java))
            finish()
        } else {
            // A no-op, so cancelling the dialog leaves the user on this screen.
            val updatePolicyDismissAction = {}
            HelperFunctions.showActionAlertDialog(
                this, title,
                message, cancelButton, okButton,
                updatePolicyDismissAction, {
                    // Declining closes the whole task in China builds; otherwise the user is
                    // logged out, cached images are cleared and login is shown.
                    if (Session.preferences.isChinaApp) {
                        finishAffinity()
                    } else {
                        WebServices.clearCacheImage()
                        SharedContext.logoutUser()
                        startActivity(Intent(this@PrivacyPolicyActivity, LoginActivity::class.java))
                        finish()
                    }
                },
                R.color.privacy_decline
            )
        }
    }

    override fun onBackPressed() {
        /* Prevent navigating back to previous screen until user has chosen on policies */
        if (SharedContext.isPrivacyPolicyEnabled()) {
            super.onBackPressed()
        }
    }
}
