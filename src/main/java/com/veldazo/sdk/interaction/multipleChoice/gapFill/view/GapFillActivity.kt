/*
 * Runs a gap-fill interaction screen. onCreate builds a GapFillViewModel from the intent's JSON
 * and configuration, fills the shared header, and then either jumps straight to the result when
 * there are no questions or shows the first question. The view model then drives the screen
 * through its Callback: loadQuestion swaps in a fresh GapFillFragment for each question, the
 * button calls are forwarded to that fragment, and result opens the next screen and finishes.
 * Feedback dialogs report their closing back here, and that is passed on to the current fragment.
 */
package com.veldazo.sdk.interaction.multipleChoice.gapFill.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.multipleChoice.gapFill.model.GapFillJson
import com.veldazo.sdk.interaction.multipleChoice.gapFill.viewModel.GapFillViewModel
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_interaction_header_host.*

/** Hosts the gap fill: the header, and one GapFillFragment per question. */
class GapFillActivity : AppCompatActivity(), GapFillViewModel.Callback, FeedbackFragment.Callback, HeaderView.Callbacks {

    // Assigned only inside the extras block, and every later line reads it, so the intent must
    // carry both the JSON and the configuration extras.
    lateinit var viewModel: GapFillViewModel
    private var fragment: GapFillFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interaction_header_host)
        HelperFunctions.setOrientation(this)
        intent.extras?.let {
            viewModel = GapFillViewModel(
                HelperFunctions.gson.fromJson(it.getString("jsonKey"), GapFillJson::class.java),
                it.get("iapConfigKey") as ConfigurationJson, this
            )
        }
        headerView.setCallback(this)
        headerView.setTitle(viewModel.model.title)
        headerView.findViewById<TextView>(R.id.contentId).text = viewModel.model.contentId
        headerView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        // With no questions the result screen opens at once with no percentage, and the activity
        // finishes inside result.
        if (viewModel.isEmpty) result(viewModel.model.isResult, null) else loadQuestion()
    }

    override fun loadQuestion() {
        // Pagination reads the view model's step index, which nextStep advances before it calls
        // loadQuestion.
        headerView.setPagination(viewModel.pagination)
        fragment = GapFillFragment().also {
            // commitNow attaches the new fragment synchronously, so the fragment reference is live
            // before the view model sends its next button calls; replace drops the previous
            // question's fragment.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, it).commitNow()
        }
    }

    override fun isShowNextButton(isShow: Boolean) {
        // Does nothing until the first question has been loaded, since fragment is null before
        // then.
        fragment?.isShowNextButton(isShow)
    }

    override fun isShowCheckButton(isShow: Boolean) {
        fragment?.isShowCheckButton(isShow)
    }

    override fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?, type: FeedbackFragment.Type) {
        val feedback = FeedbackFragment.newInstance(text, mediaView, type)
        feedback.callback = this
        feedback.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
    }

    override fun result(isResult: Boolean, percentage: String?) {
        // The percentage is null when the interaction is not scorable or had no questions.
        if (isResult) HelperFunctions.openResultWithData(this, percentage)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun closeFeedback() {
        // Lets the current question react once the feedback dialog is dismissed.
        fragment?.feedbackClosed()
    }

    override fun showInternetDisconnected() {
        // The snackbar action is empty, so it offers no retry on this screen.
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) {}.show()
    }

    override fun showDownloadError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) {}.show()
    }

    override fun closeInteractions() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        Analytics.sendScreenViews(this, "iap_gap_fill", "GapFillActivity")
        Analytics.sendFireBaseEvent(this, "iap_gap_fill", "GapFillActivity")
    }

    override fun onBackPressed() {
        // Leaving asks for confirmation first; the lambda passed finishes the activity.
        HelperFunctions.showMaterialAlert(
            this,
            getString(R.string.exit_dialog_title),
            getString(R.string.exit_dialog_desc),
            getString(R.string.exit_dialog_positive),
            getString(R.string.exit_dialog_negative)
        ) { finish() }
    }
}
