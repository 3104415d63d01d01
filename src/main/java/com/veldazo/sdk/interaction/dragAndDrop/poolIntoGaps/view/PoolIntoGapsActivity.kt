/*
 * Hosts the pool-into-gaps interaction and relays between PoolIntoGapsViewModel and its fragments.
 * The view model, exposed as PoolIntoGapsData through getData, holds the gap list, the selected
 * gap and the mode. The activity opens the word sheet, writes a picked word into the gap and
 * refreshes the paragraph fragment. In instant mode each pick is checked and a sound plays; after
 * 1.5 s a wrong word is taken back, and onDestroy drops that pending step. Finally the view model
 * calls showResult, which shows ResultFragment or moves on to the loader.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.result.ResultFragment
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model.PoolIntoGapsJson
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.customView.PoolIntoGapsCustomViewParagraph
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.fragment.PoolIntoGapsBottomSheetFragment
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.fragment.PoolIntoGapsFragment
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel.PoolIntoGapsData
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel.PoolIntoGapsViewModel
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_interaction_host.*

/**
 * Hosts "pool into gaps": the paragraph fragment, the sheet of words that opens on a tapped gap,
 * and the result fragment with retry.
 */
class PoolIntoGapsActivity : AppCompatActivity(), PoolIntoGapsViewModel.Callback,
    PoolIntoGapsBottomSheetFragment.Callback, ResultFragment.Callback, FeedbackFragment.Callback {

    lateinit var viewModel: PoolIntoGapsViewModel
    // The current paragraph fragment. It is null while ResultFragment is shown, so refresh and
    // button calls then do nothing.
    private var fragment: PoolIntoGapsFragment? = null
    private var bottomSheet: PoolIntoGapsBottomSheetFragment? = null
    // Runs the delayed instant check on the main thread. Its pending callbacks are removed in
    // onDestroy.
    private val handler = Handler(Looper.getMainLooper())
    private val customMediaPlayer = CustomMediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interaction_host)
        HelperFunctions.setOrientation(this)
        intent.extras?.let {
            viewModel = PoolIntoGapsViewModel(
                HelperFunctions.gson.fromJson(it.getString("jsonKey"), PoolIntoGapsJson::class.java),
                it.get("iapConfigKey") as ConfigurationJson, this
            )
        }
        viewModel.onCreate()
    }

    // Fragments and this activity read and write gap state through the view model, typed as
    // PoolIntoGapsData.
    override fun getData(): PoolIntoGapsData = viewModel

    override fun loadViewFragment() {
        fragment = PoolIntoGapsFragment().also {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, it).commitNow()
        }
    }

    override fun openBottomSheet() {
        bottomSheet = PoolIntoGapsBottomSheetFragment.newInstance().also {
            it.show(supportFragmentManager, "PoolIntoGapsBottomSheetFragment")
        }
    }

    /**
     * A word was picked for the selected gap. Instant mode shows right or wrong for 1.5 s, then
     * keeps a right word or takes a wrong one back; the other modes just place it.
     */
    override fun positionClick(position: Int) {
        bottomSheet?.dismiss()
        bottomSheet = null
        val data = getData()
        val gap = data.positionQuestionSelected
        val words = data.answerList
        // The selected gap and the picked word both index into the same answerList. An index out
        // of range is handled as a cancel.
        if (gap !in words.indices || position !in words.indices) return canceled()
        // A gap holds at most one word, and the word it held before is freed first. For example,
        // if gap 2 held word 5 and now gets word 1, word 5's isSelected becomes false, gap 2's
        // selectedPosition becomes 1 and word 1's isSelected becomes true.
        words[gap].selectedPosition.takeIf { it != -1 }?.let { words[it].isSelected = false }
        words[gap].selectedPosition = position
        words[position].isSelected = true
        if (data.recyclerViewType == PoolIntoGapsCustomViewParagraph.Type.INSTANT) {
            // Marks the word under check while the right/wrong state is shown. It is reset to -1
            // when the delay ends.
            data.positionOptionSelected = position
            fragment?.notifyQuestion()
            // The check runs now so the sound plays at once; the same result is applied after the
            // delay.
            val isCorrect = data.checkCorrectAnswer(gap, position)
            customMediaPlayer.playAudioInRawFolder(
                this, if (isCorrect) R.raw.correct_feedback else R.raw.incorrect_feedback,
                object : CustomMediaPlayer.OnPlayerListener {}
            )
            // The delayed block uses the gap and word indices captured now, so it acts on this
            // pick even if the selection changes meanwhile.
            handler.postDelayed({
                // Only the first try at a gap is scored.
                if (words[gap].isCorrect == null) words[gap].answer = isCorrect
                if (isCorrect) {
                    words[gap].isAnswered = true
                } else {
                    // A wrong word is taken back: the gap is empty again and the word is free to
                    // be picked once more.
                    words[gap].selectedPosition = -1
                    words[position].isSelected = false
                    viewModel.showFeedback()
                }
                // Input is re-enabled and the pending mark cleared only after the check has
                // finished.
                data.isDisable = false
                data.positionOptionSelected = -1
                fragment?.notifyQuestion()
            }, 1500L)
        } else {
            data.isDisable = false
            data.positionOptionSelected = -1
            fragment?.notifyQuestion()
        }
    }

    override fun canceled() {
        // Also reached from positionClick on an out-of-range index, after the sheet was dismissed.
        // It resets the same state as the end of a pick.
        bottomSheet = null
        getData().isDisable = false
        getData().positionOptionSelected = -1
        fragment?.notifyQuestion()
    }

    override fun showCheckButton() {
        fragment?.showCheckButton()
    }

    override fun hideCheckButton() {
        fragment?.hideCheckButton()
    }

    override fun showNextButton() {
        fragment?.showNextButton()
    }

    override fun hideNextButton() {
        fragment?.hideNextButton()
    }

    fun nextClicked() {
        viewModel.nextButtonClicked()
    }

    fun showDelayedFeedback() {
        viewModel.delayedShowFeedback()
    }

    fun checkAllAnswerSelected() {
        viewModel.checkAllAnswerSelected()
    }

    override fun showResult(isResult: Boolean, type: ResultFragment.Type, percentage: Int) {
        // With results disabled, no result screen appears and the activity moves straight on as if
        // Next had been tapped.
        if (isResult) {
            // Cleared so later button and refresh calls do not reach the replaced paragraph
            // fragment.
            fragment = null
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, ResultFragment.newInstance(type, percentage)).commitNow()
        } else {
            nextResultFragmentButtonClicked()
        }
    }

    override fun retryResultFragmentButtonClicked() {
        viewModel.retryClicked()
    }

    override fun nextResultFragmentButtonClicked() {
        // Leaving always opens the empty loader and closes this activity.
        HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun showFeedback(text: String, mediaView: ArrayList<CustomMediaViewData>?) {
        val feedback = FeedbackFragment.newInstance(text, mediaView, FeedbackFragment.Type.COMMON)
        feedback.callback = this
        feedback.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
    }

    override fun closeFeedback() {}

    override fun showInternetDisconnected() {
        // The snackbar's action retries the common feedback through showFeedbackNoCondition.
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { viewModel.showFeedbackNoCondition() }.show()
    }

    override fun showDownloadError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { viewModel.showFeedbackNoCondition() }.show()
    }

    override fun onResume() {
        super.onResume()
        Analytics.sendScreenViews(this, "iap_pool_into_gaps", "PoolIntoGapsActivity")
        Analytics.sendFireBaseEvent(this, "iap_pool_into_gaps", "PoolIntoGapsActivity")
    }

    override fun onDestroy() {
        // Drops a pending 1.5 s check so it does not touch the views of a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back always asks for confirmation and closes only through the alert's callback.
        HelperFunctions.showMaterialAlert(
            this,
            getString(R.string.exit_dialog_title),
            getString(R.string.exit_dialog_desc),
            getString(R.string.exit_dialog_positive),
            getString(R.string.exit_dialog_negative)
        ) { finish() }
    }
}
