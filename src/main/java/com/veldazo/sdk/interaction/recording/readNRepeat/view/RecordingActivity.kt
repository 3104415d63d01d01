/*
 * Builds the screen's view model from the intent extras through the subclass's createViewModel,
 * then lets the view model drive the screen by calling the Callbacks methods, while taps,
 * record-button events and player events go back to it. Audio runs through a small queue: play()
 * replaces the queue and its completion, and each onPlayerCompleted starts the next path until
 * none are left. Animation ends are used to order steps; for example, the record button only
 * appears once the answer text has faded in. onPause, onResume and onDestroy pass the lifecycle on
 * to the player, the record button and the view model's prefetch.
 */
package com.veldazo.sdk.interaction.recording.readNRepeat.view

import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.RecordingViewModel
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.PrefetchFile
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_read_and_record.*
import java.io.Serializable

/**
 * Screen of the read-and-record and repeat-from-audio interactions (no speech scoring):
 * RecordingViewModel steps through the items, this screen shows them, records, and plays the
 * model audio followed by the student's recording to compare.
 */
abstract class RecordingActivity : AppCompatActivity(), RecordingViewModel.Callbacks,
    HeaderView.Callbacks, RecordButton.OnRecordListener, CustomMediaPlayer.OnPlayerListener {

    /**
     * Assigned in onCreate before any listener is attached, so every click handler and callback
     * can use it; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: RecordingViewModel
    /**
     * A single player serves both the question audio and the comparison, so stopPlaying in
     * showNextQuestionWithAnimation or retryCurrentQuestion cuts off whichever is running.
     */
    private val player = CustomMediaPlayer()
    /**
     * Paths still to be played, front first; play() refills it and onPlayerCompleted takes from
     * the front.
     */
    private val playQueue = ArrayList<String>()
    /**
     * Runs once the queue is empty; each play() call overwrites it, so an earlier completion is
     * dropped if play() is called again.
     */
    private var playQueueCompleted: () -> Unit = {}
    private var questionAudioPath = ""

    /** True for read-and-record (the text is read), false for repeat-from-audio (the audio is heard first). */
    abstract val isReadNRecord: Boolean

    /**
     * Called once from onCreate with the extras under "jsonKey" and "iapConfigKey"; each subclass
     * casts the JSON to its own model type.
     */
    abstract fun createViewModel(json: Serializable, config: ConfigurationJson): RecordingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_and_record)
        HelperFunctions.setOrientation(this)
        headerView.setCallback(this)
        // Both extras are required: a missing bundle or "jsonKey" extra throws here, and the
        // config cast fails if "iapConfigKey" is absent or of another type.
        val extras = intent.extras!!
        viewModel = createViewModel(
            extras.getSerializable("jsonKey")!!,
            extras.get("iapConfigKey") as ConfigurationJson
        )
        customRecordButton.setRecordListener(this)
        player.setPlayerListener(this)
        retryButton.setOnClickListener { viewModel.retryButtonClicked() }
        // Both buttons are hidden before the view model moves on, so they can't be tapped again
        // during the transition; updateSubtitle with freeze shows them again.
        nextButton.setOnClickListener {
            nextButton.visibility = View.GONE
            retryButton.visibility = View.GONE
            viewModel.nextButtonClicked()
        }
        // Called last, after every listener is attached, so whatever it triggers finds them in
        // place.
        viewModel.onCreate()
    }

    override fun setTitle(title: String) {
        headerView.setTitle(title)
    }

    override fun setSubType(subType: String) {
        customRecordButton.setPathType(subType)
    }

    override fun setType(type: String) {
    }

    override fun setInstruction(instruction: String) {
        headerView.findViewById<TextView>(R.id.instructions).text = instruction
    }

    override fun setContentId(contId: String) {
        headerView.findViewById<TextView>(R.id.contentId).text = contId
    }

    override fun setPageNo(pageNo: String) {
        headerView.setPagination(pageNo)
    }

    override fun createPrefetch(subType: String, prefetchList: ArrayList<String>): PrefetchFile {
        return PrefetchFile(this, subType, prefetchList)
    }

    /**
     * The download goes through the view model; completion receives the local path.
     */
    override fun setImagePath(downloadPath: String, completion: (downloadedPath: String) -> Unit) {
        viewModel.downloadFile(this, downloadPath, completion)
    }

    override fun loadImageWithAnimation(fileDownloadPath: String, completion: () -> Unit) {
        HelperFunctions.loadImageView(this, questionImage, fileDownloadPath)
        questionImage.visibility = View.VISIBLE
        // completion fires when the fade-in ends, not when the image has loaded.
        animate(questionImage, R.anim.fade_in_time, completion)
    }

    override fun setAnswerContent(answerContent: String) {
        // The answer may carry simple HTML, which is rendered as styled text.
        answerText.text = Html.fromHtml(answerContent)
    }

    override fun showAnswerWithAnimation() {
        answerText.visibility = View.VISIBLE
        // In read-and-record this is the step that brings up the record button, once the answer
        // has faded in.
        animate(answerText, R.anim.fade_in_time) { showRecordButton() }
    }

    override fun setQuestionAudioPath(questionAudioPath: String) {
        this.questionAudioPath = questionAudioPath
    }

    override fun setRecordTimeDuration(recordDuration: Long) {
        customRecordButton.setDuration(recordDuration.toInt())
    }

    /**
     * Downloads an audio file of the current item. In repeat-from-audio the question audio is
     * played as soon as it arrives; the record button follows once it has been heard.
     */
    override fun downloadAudio(fileDownloadPath: String, completion: (downLoadedFilePath: String) -> Unit) {
        // completion(path) is called right after playback is started, without waiting for the
        // audio to end.
        viewModel.downloadFile(this, fileDownloadPath) { path ->
            if (!isReadNRecord && viewModel.stage == RecordingViewModel.Stage.READ) {
                play(arrayListOf(path)) {
                    answerText.visibility = View.VISIBLE
                    showRecordButton()
                }
            }
            completion(path)
        }
    }

    private fun showRecordButton() {
        // Reset before it is shown, because the same button is reused for every item and every
        // retry.
        customRecordButton.resetButton()
        customRecordButton.visibility = View.VISIBLE
        customRecordButton.showRecordButton()
        animate(customRecordButton, R.anim.slide_up_in) {}
    }

    override fun hideUiElementsOnNextQuestion() {
        // INVISIBLE keeps the space of the answer and the record button in the layout, while the
        // two buttons below collapse with GONE.
        answerText.visibility = View.INVISIBLE
        customRecordButton.visibility = View.INVISIBLE
        nextButton.visibility = View.GONE
        retryButton.visibility = View.GONE
    }

    override fun showNextQuestionWithAnimation(animationCompleted: () -> Unit) {
        // Stops the current audio before the content fades out.
        player.stopPlaying()
        animate(contentLayout, R.anim.fade_out) {
            questionImage.visibility = View.INVISIBLE
            // Runs after the fade-out, with the image already hidden, so the view model loads the
            // next item into an empty screen.
            animationCompleted()
        }
    }

    override fun retryCurrentQuestion() {
        player.stopPlaying()
        hideUiElementsOnNextQuestion()
        // read=true with the other flags false selects the read or listen text, depending on
        // isReadNRecord.
        updateSubtitle(true, false, false, false)
        viewModel.retry()
    }

    /** Exactly one flag is set: the phase of the current item. After the comparison the buttons appear. */
    override fun updateSubtitle(read: Boolean, record: Boolean, compare: Boolean, freeze: Boolean) {
        // The first true flag wins, in the order record, compare, freeze; if none is set, the text
        // depends only on isReadNRecord, and the read flag itself is never checked. Example:
        // (false, false, true, false) gives recording_phase_done and shows the buttons.
        subtitle.text = getString(
            when {
                record -> R.string.recording_phase_record
                compare -> R.string.recording_phase_compare
                freeze -> R.string.recording_phase_done
                isReadNRecord -> R.string.recording_phase_read
                else -> R.string.recording_phase_listen
            }
        )
        if (freeze) {
            nextButton.visibility = View.VISIBLE
            // Retry stays available while retryCount is below the maximum; with a maximum of 2 it
            // shows at counts 0 and 1 and is hidden at 2.
            retryButton.visibility =
                if (viewModel.retryCount < viewModel.getMaxRetryCount()) View.VISIBLE else View.GONE
        }
    }

    override fun showDownloadError() {
        // Both snackbars offer the same action, viewModel.internetRetry().
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { viewModel.internetRetry() }.show()
    }

    override fun showInternetDisconnected() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { viewModel.internetRetry() }.show()
    }

    /** The model audio, then the student's own recording. */
    override fun compareAudio() {
        // The current item is found by stepIndex in the view model's questions; its model audio
        // plays first, then the recording, and the view model is told only after both have ended.
        val recorded = viewModel.questions[viewModel.stepIndex].recordedAudioPath
        play(arrayListOf(viewModel.qADownloadedPath, recorded)) { viewModel.playerCompleted() }
    }

    override fun result() {
        // Opens either the result screen or the empty loader, depending on the content's result
        // flag, and closes this screen in both cases.
        if (viewModel.isResult) HelperFunctions.openResult(this)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun onRecordStarted() {
        viewModel.onRecordStarted()
    }

    override fun onRecordCompleted(recordedAudioPath: String) {
        // The button is hidden as soon as recording ends, before the view model gets the recorded
        // file path.
        customRecordButton.visibility = View.INVISIBLE
        viewModel.onRecordCompleted(recordedAudioPath)
    }

    override fun onRecordClicked() {
    }

    /**
     * Replaces the queue rather than appending, then starts it by calling onPlayerCompleted
     * directly; an empty list runs completed at once.
     */
    private fun play(paths: ArrayList<String>, completed: () -> Unit) {
        playQueue.clear()
        playQueue.addAll(paths)
        playQueueCompleted = completed
        onPlayerCompleted()
    }

    /** Plays the next file of the queue; once it is empty the waiting step goes on. */
    override fun onPlayerCompleted() {
        // Example: with the queue [a, b], a plays; when a ends, b plays; when b ends, the queue is
        // empty and the stored completion runs.
        if (playQueue.isEmpty()) {
            playQueueCompleted()
        } else {
            player.playAudioFromFilDir(playQueue.removeAt(0), this)
        }
    }

    private fun animate(view: View, anim: Int, completion: () -> Unit) {
        // completion is called from onAnimationEnd, so steps chained through it wait for the
        // animation to finish.
        val animation = AnimationUtils.loadAnimation(this, anim)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                completion()
            }
        })
        view.startAnimation(animation)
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

    override fun onPause() {
        // Playback and recording are paused before super.onPause.
        player.onPause()
        customRecordButton.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.onResume()
    }

    override fun onDestroy() {
        // The player is released and the view model's prefetch removed before super.onDestroy.
        player.releasePlayer()
        viewModel.removePrefetch()
        super.onDestroy()
    }
}
