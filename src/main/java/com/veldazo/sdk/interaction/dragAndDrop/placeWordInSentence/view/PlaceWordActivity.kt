/*
 * Hosts the place-word interaction. onCreate parses the JSON extra into a PlaceWordViewModel. With
 * no questions it goes straight to the result or loader screen; otherwise it shows the first
 * question. The view model then drives the activity through Callback, asking for a fresh
 * PlaceWordFragment per question and for the result at the end. A fragment registered through
 * setPlaceWordFragmentCallback lets Back collapse its bottom panel before any exit prompt.
 */
package com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.model.PlaceWordJson
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.viewModel.PlaceWordViewModel
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_interaction_host.*

/** Hosts one PlaceWordFragment per question of a "place the word" interaction. */
class PlaceWordActivity : AppCompatActivity(), PlaceWordViewModel.Callback, FeedbackFragment.Callback {

    lateinit var viewModel: PlaceWordViewModel
    private var fragmentCallback: PlaceWordFragmentCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interaction_host)
        HelperFunctions.setOrientation(this)
        // Both extras are needed: the JSON text under jsonKey and the ConfigurationJson under
        // iapConfigKey.
        intent.extras?.let {
            viewModel = PlaceWordViewModel(
                HelperFunctions.gson.fromJson(it.getString("jsonKey"), PlaceWordJson::class.java),
                it.get("iapConfigKey") as ConfigurationJson, this
            )
        }
        // Empty content skips every question and reports the result with no percentage.
        if (viewModel.isEmpty) result(viewModel.model.isResult, null) else loadQuestion()
    }

    fun setPlaceWordFragmentCallback(callback: PlaceWordFragmentCallback) {
        fragmentCallback = callback
    }

    override fun loadQuestion() {
        // commitNow swaps in a new fragment for each question at once. The view model has already
        // advanced its step before asking for this.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, PlaceWordFragment()).commitNow()
    }

    override fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?) {
        val feedback = FeedbackFragment.newInstance(text, mediaView, FeedbackFragment.Type.COMMON)
        feedback.callback = this
        feedback.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
    }

    override fun result(isResult: Boolean, percentage: String?) {
        // With results enabled, the percentage goes to the result screen (null when not scorable);
        // otherwise the empty loader opens. Either way this activity closes.
        if (isResult) HelperFunctions.openResultWithData(this, percentage)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun closeFeedback() {}

    override fun showInternetDisconnected() {
        // The snackbar's action tries again to show the current question's common feedback.
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { viewModel.showFeedback() }.show()
    }

    override fun showDownloadError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { viewModel.showFeedback() }.show()
    }

    override fun onResume() {
        super.onResume()
        Analytics.sendScreenViews(this, "iap_place_word", "PlaceWordActivity")
        Analytics.sendFireBaseEvent(this, "iap_place_word", "PlaceWordActivity")
    }

    override fun onBackPressed() {
        // Back first collapses an expanded bottom panel, and only otherwise asks the user to
        // confirm leaving.
        if (fragmentCallback?.isBottomExpanded() == true) {
            fragmentCallback?.hideBottom()
        } else {
            HelperFunctions.showMaterialAlert(
                this,
                getString(R.string.exit_dialog_title),
                getString(R.string.exit_dialog_desc),
                getString(R.string.exit_dialog_positive),
                getString(R.string.exit_dialog_negative)
            ) { finish() }
        }
    }
}
