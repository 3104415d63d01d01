/*
 * Hosts the paragraph fill-in: it builds a FillInViewModel from the intent's JSON and
 * configuration, passes itself as the callback, and fills the header. When the viewModel asks, it
 * swaps in a new FillInFragment for the current paragraph, and forwards button show or hide
 * requests to whichever fragment registered through setFragmentCallback. Feedback opens as a
 * FeedbackFragment whose download failures offer a retry. At the end it opens the result or loader
 * screen and finishes.
 */
package com.veldazo.sdk.interaction.fillIn.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.fillIn.model.FillInJson
import com.veldazo.sdk.interaction.fillIn.view.fragment.FillInFragment
import com.veldazo.sdk.interaction.fillIn.view.fragment.FillInFragmentCallback
import com.veldazo.sdk.interaction.fillIn.viewModel.FillInViewModel
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_interaction_header_host.*

/** Hosts the paragraph fill-in: the header, and one FillInFragment per paragraph. */
class FillInActivity : AppCompatActivity(), FillInViewModel.Callback, FeedbackFragment.Callback, HeaderView.Callbacks {

    // Assigned in onCreate from the intent extras, which must be present.
    lateinit var viewModel: FillInViewModel
    // Null until a fragment registers; button calls arriving before then are dropped.
    private var fragmentCallback: FillInFragmentCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interaction_header_host)
        HelperFunctions.setOrientation(this)
        intent.extras?.let {
            viewModel = FillInViewModel(
                HelperFunctions.gson.fromJson(it.getString("jsonKey"), FillInJson::class.java),
                it.get("iapConfigKey") as ConfigurationJson, this
            )
        }
        headerView.setCallback(this)
        headerView.setTitle(viewModel.model.title)
        headerView.findViewById<android.widget.TextView>(R.id.contentId).text = viewModel.model.contentId
        headerView.findViewById<android.widget.TextView>(R.id.instructions).visibility = android.view.View.GONE
        // With no paragraphs, for example when remediation removed them all, it goes straight on
        // with no percentage.
        if (viewModel.isEmpty) result(viewModel.model.isResult, null) else loadQuestion()
    }

    fun setFragmentCallback(callback: FillInFragmentCallback) {
        fragmentCallback = callback
    }

    override fun loadQuestion() {
        // A fresh fragment replaces the last one at each step; commitNow applies it before
        // returning.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, FillInFragment()).commitNow()
    }

    override fun isShowNextButton(isShow: Boolean) {
        fragmentCallback?.isShowNextButton(isShow)
    }

    override fun isShowCheckButton(isShow: Boolean) {
        fragmentCallback?.isShowCheckButton(isShow)
    }

    override fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?) {
        val feedback = FeedbackFragment.newInstance(text, mediaView, FeedbackFragment.Type.COMMON)
        feedback.callback = this
        feedback.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
    }

    override fun result(isResult: Boolean, percentage: String?) {
        // The result screen gets the percentage; otherwise the empty loader opens. The activity
        // finishes either way.
        if (isResult) HelperFunctions.openResultWithData(this, percentage)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun closeFeedback() {}

    // Retry asks the viewModel again, which shows feedback only while a gap is still wrong.
    override fun showInternetDisconnected() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { viewModel.showFeedback() }.show()
    }

    override fun showDownloadError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { viewModel.showFeedback() }.show()
    }

    override fun closeInteractions() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        Analytics.sendScreenViews(this, "iap_fill_in", "FillInActivity")
        Analytics.sendFireBaseEvent(this, "iap_fill_in", "FillInActivity")
    }

    override fun onDestroy() {
        CurrentlyPlaying.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        HelperFunctions.showMaterialAlert(
            this,
            getString(R.string.exit_dialog_title),
            getString(R.string.exit_dialog_desc),
            getString(R.string.exit_dialog_positive),
            getString(R.string.exit_dialog_negative)
        ) { finish() }
    }
}
