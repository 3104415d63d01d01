/*
 * Runs an ordering-word interaction. onCreate builds the view model from the intent's JSON and
 * configuration, then either goes straight to the result when there are no questions or shows the
 * first one. The view model calls back through Callback to replace the question fragment, show
 * common feedback and report the result. Back first collapses the fragment's bottom panel when it
 * is expanded, and only otherwise asks before leaving.
 */
package com.veldazo.sdk.interaction.ordering.orderingWord.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.ordering.orderingWord.model.OrderingWordJson
import com.veldazo.sdk.interaction.ordering.orderingWord.viewModel.OrderingWordViewModel
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_interaction_host.*

/** Hosts one OrderingWordFragment per question of an ordering "word in sentence" interaction. */
class OrderingWordActivity : AppCompatActivity(), OrderingWordViewModel.Callback, FeedbackFragment.Callback {

    // Set only inside the extras block, so the intent must carry both extras.
    lateinit var viewModel: OrderingWordViewModel
    private var fragment: OrderingWordFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interaction_host)
        HelperFunctions.setOrientation(this)
        intent.extras?.let {
            viewModel = OrderingWordViewModel(
                HelperFunctions.gson.fromJson(it.getString("jsonKey"), OrderingWordJson::class.java),
                it.get("iapConfigKey") as ConfigurationJson, this
            )
        }
        // With no questions, the result opens at once with no percentage and the activity
        // finishes.
        if (viewModel.isEmpty) result(viewModel.model.isResult, null) else loadQuestion()
    }

    override fun loadQuestion() {
        fragment = OrderingWordFragment().also {
            // commitNow attaches the fragment before the method returns, replacing the previous
            // question's fragment.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, it).commitNow()
        }
    }

    override fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?) {
        // Feedback on this screen is always shown as the COMMON type.
        val feedback = FeedbackFragment.newInstance(text, mediaView, FeedbackFragment.Type.COMMON)
        feedback.callback = this
        feedback.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
    }

    override fun result(isResult: Boolean, percentage: String?) {
        if (isResult) HelperFunctions.openResultWithData(this, percentage)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    // Nothing needs doing when the feedback dialog closes.
    override fun closeFeedback() {}

    override fun showInternetDisconnected() {
        // The snackbar action calls showFeedback on the view model again.
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { viewModel.showFeedback() }.show()
    }

    override fun showDownloadError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { viewModel.showFeedback() }.show()
    }

    override fun onResume() {
        super.onResume()
        Analytics.sendScreenViews(this, "iap_ordering_word", "OrderingWordActivity")
        Analytics.sendFireBaseEvent(this, "iap_ordering_word", "OrderingWordActivity")
    }

    override fun onBackPressed() {
        // The fragment is used through its OrderingWordFragmentCallback interface, and it is null
        // before the first question loads.
        val callback: OrderingWordFragmentCallback? = fragment
        // An expanded bottom panel is collapsed instead of asking to exit.
        if (callback?.isBottomExpanded() == true) {
            callback.hideBottom()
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
