/*
 * Hosts one interaction of the multiple-choice family. onCreate builds a CommonMCViewModel from
 * the intent extras and adds BaseFragment, which asks getFragmentLoad for the child fragment of
 * the view model's current page. Every "next" callback from a child runs showNextPage. That method
 * advances the view model, then either updates the live text-response fragment, swaps
 * BaseFragment's child, or finishes. Children report themselves through updateActiveFragment, and
 * those references route header collapse events, snackbar retries and text-response button
 * changes. Media playback through CurrentlyPlaying is paused, resumed and stopped with the
 * activity lifecycle and on every page change.
 */
package com.veldazo.sdk.interaction.commonMC.view

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.commonMC.json.CommonMCJson
import com.veldazo.sdk.interaction.commonMC.view.fragment.BaseFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.language.LanguageFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.mc.MultipleChoiceFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.meaning.ReadFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.meaning.RemediationFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.meaning.WatchFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.result.ResultFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.textResponse.TextResponseFragment
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_common_mc_view.*

/**
 * Host of the multiple-choice family. Presenter sends the parsed content under one of five keys;
 * the view model turns it into pages that BaseFragment shows below the header.
 */
class CommonMcActivityView : AppCompatActivity(),
    BaseFragment.Callbacks,
    HeaderView.Callbacks,
    MultipleChoiceFragment.Callback,
    LanguageFragment.Callback,
    ReadFragment.Callback,
    WatchFragment.Callback,
    TextResponseFragment.Callback,
    ResultFragment.Callback {

    companion object {
        private const val TAG = "CommonMcActivityView"
        /**
         * The extras keys under which the content may arrive; if several are present, the earliest
         * key in this array whose value is a CommonMCJson wins.
         */
        val CONTENT_KEYS = arrayOf(
            "multiple_choice_prompt", "read_for_meaning", "text_response",
            "watch_for_language", "watch_for_meaning"
        )
    }

    lateinit var viewModel: CommonMCViewModel
    private var baseFragment: BaseFragment? = null
    // The child last reported by updateActiveFragment; snackbar retries go to it when it
    // implements CustomSnackbar.Callback.
    private var activeFragment: Fragment? = null
    // Kept while a text-response page is up, so showNextPage can feed it later questions instead
    // of replacing it; removeTextResponseQuestion clears it.
    private var textResponseFragment: TextResponseFragment? = null
    private var mcFragment: MultipleChoiceFragment? = null
    private var snackbar: CustomSnackbar? = null
    private val downloadTask = DownloadTask()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_mc_view)
        HelperFunctions.setOrientation(this)
        val extras = intent.extras!!
        // first() throws NoSuchElementException when no key holds a CommonMCJson, and the !! above
        // throws when the intent has no extras, so the caller must send the content under one of
        // CONTENT_KEYS.
        val json = CONTENT_KEYS.mapNotNull { extras.getSerializable(it) as? CommonMCJson }.first()
        val config = extras.get("iapConfigKey") as ConfigurationJson
        viewModel = CommonMCViewModel(json, config)
        // Must run before BaseFragment is added: the view model starts on FINISHED, and
        // getFragmentLoad reads the page set here, either the intro page or the first question.
        viewModel.nextPage()
        val fragment = BaseFragment.newInstance(viewModel.model.title, viewModel.model.instruction)
        baseFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.commonMcContainer, fragment).commit()
    }

    /** BaseFragment asks for the fragment of the current page. */
    override fun getFragmentLoad(): Fragment {
        // The else branch covers the QUESTION page, which read- and watch-for-meaning content also
        // reach once their intro page is done.
        val fragment: Fragment = when (viewModel.page) {
            CommonMCViewModel.Page.READ -> ReadFragment.newInstance(viewModel.readModelData())
            CommonMCViewModel.Page.WATCH -> WatchFragment.newInstance(viewModel.watchModelData())
            CommonMCViewModel.Page.LANGUAGE -> LanguageFragment.newInstance(viewModel.languageModelData())
            CommonMCViewModel.Page.TEXT_RESPONSE ->
                TextResponseFragment.newInstance(viewModel.modelData(), viewModel.feedbackType)
            CommonMCViewModel.Page.REMEDIATION -> RemediationFragment.newInstance(viewModel.remediationModelData())
            CommonMCViewModel.Page.RESULT ->
                ResultFragment.newInstance(viewModel.getResultType(), viewModel.model.resultPercentage)
            else -> MultipleChoiceFragment.newInstance(viewModel.mcModelData())
        }
        // Pagination is refreshed after the view model has advanced, e.g. "3/5" on the third of
        // five questions, or empty when pagination is off.
        baseFragment?.setPagination(viewModel.pagination)
        baseFragment?.setContentId(viewModel.model.contentId)
        return fragment
    }

    /** Goes to the next page: a new child of BaseFragment, the next text-response question, or the end. */
    private fun showNextPage() {
        // Stops playing media and dismisses any shown snackbar before the page changes, so neither
        // carries over to the next page.
        CurrentlyPlaying.onDestroy()
        snackbar?.dismiss()
        when (viewModel.nextPage()) {
            CommonMCViewModel.Page.NEXT_TEXT_RESPONSE_QUESTION -> {
                // The text-response fragment stays on screen and takes the next question itself;
                // currentQuestion is non-null here because the view model returns this page only
                // while its index is inside the question list.
                textResponseFragment?.presentNextQuestion(
                    viewModel.currentQuestion!!, viewModel.feedbackType, viewModel.pagination
                )
                textResponseFragment?.nextButtonHidden()
                baseFragment?.setPagination(viewModel.pagination)
            }
            // Reached after the last question when the content turns the result page off.
            CommonMCViewModel.Page.FINISHED -> finishInteraction()
            else -> {
                // Must run before loadFragment: the text-response question sits in the activity's
                // bottom container, not in BaseFragment, so swapping BaseFragment's child alone
                // does not remove it.
                removeTextResponseQuestion()
                baseFragment?.loadFragment()
            }
        }
    }

    /** The text-response questions sit in the activity's fragment manager; they leave with their page. */
    private fun removeTextResponseQuestion() {
        if (textResponseFragment != null) {
            supportFragmentManager.findFragmentById(R.id.bottomContainerView)?.let {
                // commitNow removes it synchronously, before BaseFragment loads the next page.
                supportFragmentManager.beginTransaction().remove(it).commitNow()
            }
            textResponseFragment = null
            // mcFragment is cleared too, so header collapse events stop reaching a fragment of the
            // finished page.
            mcFragment = null
        }
    }

    /** Continues the activity flow through the empty loader and closes this interaction. */
    private fun finishInteraction() {
        // Unlike closeInteractions, this opens the empty loader before finishing, which lets the
        // activity flow continue.
        HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun updateActiveFragment(fragment: Fragment) {
        when (fragment) {
            is TextResponseFragment -> textResponseFragment = fragment
            is MultipleChoiceFragment -> mcFragment = fragment
        }
        activeFragment = fragment
    }

    override fun nextMultipleChoiceFragmentButtonClicked() = showNextPage()

    override fun nextLanguageFragmentButtonClicked() = showNextPage()

    override fun nextReadingFragmentButtonClicked() = showNextPage()

    override fun nextWatchFragmentButtonClicked() = showNextPage()

    override fun startMCRemediation() = showNextPage()

    // Only marks the current question for remediation; the remediation page appears at the child's
    // next button, when showNextPage finds it pending.
    override fun wronglyAnsweredRemediation() {
        viewModel.wronglyAnswered()
    }

    override fun downloadAssets(filePath: String, completion: (String) -> Unit) {
        // Downloads go out with the content's subType; completion runs only on success, and both
        // failure callbacks just show a snackbar.
        downloadTask.download(this, viewModel.model.subType, filePath, object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) {
                completion(fileDownloadedPath)
            }

            override fun internetDisconnected() {
                showInternetDisconnected()
            }

            override fun downloadError() {
                showDownloadError()
            }
        })
    }

    override fun nextButtonShowed() {
        textResponseFragment?.nextButtonShowed()
        textResponseFragment?.configChanged()
    }

    override fun startPrefetch() {
        Log.i(TAG, "prefetch")
    }

    // Header collapse and expansion reach only the multiple-choice page; while mcFragment is null
    // they do nothing.
    override fun stateCollapsed() {
        mcFragment?.stateChanges()
        mcFragment?.checkQuestionMedia()
    }

    override fun stateExpanded() {
        mcFragment?.isStateCollapsed = false
        mcFragment?.checkQuestionMedia()
    }

    override fun showInternetDisconnected() {
        // The reference is kept so hideSnackbar and showNextPage can dismiss it; activeFragment is
        // read when retry is tapped, and the tap does nothing if that fragment is not a
        // CustomSnackbar.Callback.
        snackbar = CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) {
            (activeFragment as? CustomSnackbar.Callback)?.retryInternet()
        }.also { it.show() }
    }

    override fun showDownloadError() {
        snackbar = CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) {
            (activeFragment as? CustomSnackbar.Callback)?.retryApiRequest()
        }.also { it.show() }
    }

    override fun hideSnackbar() {
        snackbar?.dismiss()
    }

    override fun onVideoPlayerError(fragment: Fragment, message: String) {
        Log.e(TAG, message)
        // Player failures reuse the API error snackbar, so its retry reaches the active fragment's
        // retryApiRequest.
        showDownloadError()
    }

    override fun finishActivity() {
        finish()
    }

    override fun retryResultFragmentButtonClicked() {
        // retry rewinds the view model, so showNextPage starts again with the intro page or the
        // first question; with no questions it lands on the result page again, or finishes.
        viewModel.retry()
        showNextPage()
    }

    override fun nextResultFragmentButtonClicked() = finishInteraction()

    override fun closeInteractions() {
        finish()
    }

    override fun onBackPressed() {
        // Back never leaves directly; the dialog's callback closes the interaction without opening
        // the empty loader, unlike Next on the result page.
        HelperFunctions.showMaterialAlert(
            this,
            resources.getString(R.string.exit_dialog_title),
            resources.getString(R.string.exit_dialog_desc),
            resources.getString(R.string.exit_dialog_positive),
            resources.getString(R.string.exit_dialog_negative)
        ) {
            closeInteractions()
        }
    }

    override fun onPause() {
        // Media is paused before the activity's own pause and resumed only after its resume.
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        CurrentlyPlaying.onResume()
    }

    override fun onDestroy() {
        CurrentlyPlaying.onDestroy()
        // The download task belongs to this activity alone, so it is ended here along with the
        // media.
        downloadTask.onDestroy("CommonMcActivityView destroyed")
        super.onDestroy()
    }
}
