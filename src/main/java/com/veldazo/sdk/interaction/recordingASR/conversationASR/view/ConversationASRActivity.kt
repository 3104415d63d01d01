/*
 * Relays in both directions between the view model and the current fragment. The view model's
 * Callback calls are passed on to the fragment. The fragment's events (next, recording finished,
 * score received, download state) are passed back to the view model. startStage swaps in a new
 * fragment, which reads the live state through the data property. When the view model reports the
 * end, the screen opens the result or loader screen and finishes.
 */
package com.veldazo.sdk.interaction.recordingASR.conversationASR.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.interaction.recordingASR.conversationASR.model.ConversationASRJson
import com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel.ConversationASRData
import com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel.ConversationASRViewModel
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.utils.HelperFunctions
import kotlinx.android.synthetic.main.activity_conversation_asr.*

/** Scored conversation: one ConversationASRFragment per stage, driven by ConversationASRViewModel. */
class ConversationASRActivity : AppCompatActivity(), ConversationASRFragment.Callback,
    ConversationASRViewModel.Callback, HeaderView.Callbacks {

    lateinit var viewModel: ConversationASRViewModel
    private var fragment: ConversationASRFragment? = null

    // The view model itself implements ConversationASRData, so the fragment and its list read its
    // current state directly.
    override val data: ConversationASRData?
        get() = viewModel

    // The label follows the view model's stage; LISTEN, COMPLETED and a null stage all fall back
    // to the listen text.
    override val descriptionPhase: String?
        get() = getString(
            when (viewModel.interactionStage) {
                ConversationASRViewModel.Stage.RESPOND -> R.string.conversation_asr_respond
                ConversationASRViewModel.Stage.PRACTICE -> R.string.conversation_asr_practice
                ConversationASRViewModel.Stage.CONVERSATION -> R.string.conversation_asr_conversation
                else -> R.string.conversation_asr_listen
            }
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_asr)
        HelperFunctions.setOrientation(this)
        // A missing extra or a model of another type makes this line throw.
        val json = intent.extras!!.getSerializable("jsonKey") as ConversationASRJson
        viewModel = ConversationASRViewModel(json, this)
        headerView.setCallback(this)
        headerView.setTitle(viewModel.title)
        headerView.findViewById<TextView>(R.id.instructions).text = json.instruction
        headerView.findViewById<TextView>(R.id.contentId).text = viewModel.contentId
        // The first stage is started here, because the view model only calls startStage when it
        // moves from one stage to the next.
        startStage(ConversationASRViewModel.Stage.LISTEN)
    }

    override fun startStage(stage: ConversationASRViewModel.Stage) {
        // COMPLETED has ordinal 4, so the four playable stages read 1/4 to 4/4; PRACTICE, ordinal
        // 2, shows "3/4".
        headerView.setPagination("${stage.ordinal + 1}/${ConversationASRViewModel.Stage.COMPLETED.ordinal}")
        val newFragment = ConversationASRFragment()
        // Calls relayed from now on go to the new fragment.
        fragment = newFragment
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            .replace(R.id.conversationContainer, newFragment)
            .commit()
    }

    override fun nextStep() {
        viewModel.nextStep()
    }

    override fun loadLine(charImage: String, image: String, audio: String) {
        // Each relay uses a null-safe call, so calls made while no fragment has been created are
        // dropped.
        fragment?.loadData(charImage, image, audio)
    }

    override fun showRecording(duration: Int) {
        fragment?.showRecording(duration)
    }

    override fun showNext(isNextShow: Boolean, isOptionalRecord: Boolean) {
        fragment?.showNext(isNextShow, isOptionalRecord)
    }

    override fun showPlayAll() {
        fragment?.showPlayAll()
    }

    override fun moveToPosition(position: Int) {
        fragment?.moveToPosition(position)
    }

    /** false: the line's files are being downloaded; true: they are ready. */
    override fun isPrefetch(isStart: Boolean) {
        // Only the ready signal moves the view model on; in RESPOND that is when a student line
        // gets its record button.
        loader.visibility = if (isStart) View.GONE else View.VISIBLE
        if (isStart) viewModel.lineDownloaded()
    }

    override fun recordCompleted(recordedAudioPath: String) {
        viewModel.recordCompleted(recordedAudioPath)
    }

    override fun asrWebServiceCompleted(speechResponse: SpeechResponse) {
        viewModel.asrWebServiceCompleted(speechResponse)
    }

    override fun showBottom() {
    }

    override fun conversationCompleted() {
        // Opens either the result screen or the empty loader, depending on the content's result
        // flag, and finishes in both cases.
        if (viewModel.isResult) HelperFunctions.openResult(this)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun closeInteractions() {
        finish()
    }

    override fun onBackPressed() {
        // Leaving needs confirmation; only the positive choice closes the screen.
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
}
