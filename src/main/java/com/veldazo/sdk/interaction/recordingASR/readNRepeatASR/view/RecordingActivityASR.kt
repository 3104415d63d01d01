/*
 * Runs the scored read-and-record and repeat-from-audio screens as the view side of
 * RecordingViewModelASR. onCreate builds the view model from the intent extras through the
 * subclass's createViewModel, wires the buttons and then starts the view model, which drives the
 * screen through the Callbacks methods. A finished recording goes to the view model.
 * requestSpeechache uploads the current item's recording and hands a usable reply back to the view
 * model, and showQuestionAndAnswer paints a scored reply. One media player is shared by question
 * audio, model replay and own replay. That player has a single pending completion, and
 * modelAudioPath is the file the model button plays.
 */
package com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view

import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.RecordingViewModelASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.PrefetchFile
import com.veldazo.sdk.utils.commonData.SpeechacheRequest
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_read_and_record_asr.*
import java.io.File
import java.io.Serializable

/**
 * Screen of the scored read-and-record and repeat-from-audio interactions: after each recording
 * the speech-scoring service rates every word of the expected text, the text is shown coloured by
 * those scores, and the model audio and the student's recording can be played again.
 */
abstract class RecordingActivityASR : AppCompatActivity(), RecordingViewModelASR.Callbacks,
    HeaderView.Callbacks, RecordButton.OnRecordListener, CustomMediaPlayer.OnPlayerListener {

    /**
     * Assigned in onCreate before any listener or callback can run; clicks and callbacks read its
     * questions and stepIndex.
     */
    lateinit var viewModel: RecordingViewModelASR
    /**
     * A new play replaces the pending completion of the previous one.
     */
    private val player = CustomMediaPlayer()
    /**
     * Run once when the current playback ends; onPlayerCompleted clears it before calling it.
     */
    private var playCompleted: () -> Unit = {}
    /**
     * Empty until setAnswerAudioPath or showQuestionAndAnswer sets it; the latter overwrites the
     * former.
     */
    private var modelAudioPath = ""

    /** True for read-and-record, false for repeat-from-audio (the audio is heard before recording). */
    abstract val isReadNRecord: Boolean

    /**
     * Subclasses cast the serialized content to their own JSON type here, so content of the wrong
     * type throws during onCreate.
     */
    abstract fun createViewModel(json: Serializable, config: ConfigurationJson): RecordingViewModelASR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_and_record_asr)
        HelperFunctions.setOrientation(this)
        headerView.setCallback(this)
        // Both "jsonKey" and "iapConfigKey" must be present; a missing extra throws here.
        val extras = intent.extras!!
        // The view model is created before the listeners are wired and before viewModel.onCreate,
        // because clicks and callbacks dereference it.
        viewModel = createViewModel(
            extras.getSerializable("jsonKey")!!,
            extras.get("iapConfigKey") as ConfigurationJson
        )
        customRecordButton.setRecordListener(this)
        player.setPlayerListener(this)
        retryButton.setOnClickListener { viewModel.retryButtonClicked() }
        // Playback stops and both buttons are hidden at once, so neither can be pressed again
        // while the view model moves on.
        nextButton.setOnClickListener {
            player.stopPlaying()
            nextButton.visibility = View.GONE
            retryButton.visibility = View.GONE
            viewModel.nextButtonClicked()
        }
        playModelButton.setOnClickListener { play(modelAudioPath) }
        // The item is looked up at click time, so the button follows the current stepIndex.
        playOwnButton.setOnClickListener {
            play(viewModel.questions[viewModel.stepIndex].recordedAudioPath)
        }
        viewModel.onCreate()
    }

    override fun setTitle(title: String?) {
        headerView.setTitle(title ?: "")
    }

    override fun setType(type: String?) {
    }

    override fun setSubType(subType: String?) {
        customRecordButton.setPathType(subType)
    }

    override fun setInstruction(instruction: String?) {
        headerView.findViewById<TextView>(R.id.instructions).text = instruction
    }

    override fun setPageNo(pageNo: String?) {
        headerView.setPagination(pageNo ?: "")
    }

    override fun setContentId(contId: String?) {
        headerView.findViewById<TextView>(R.id.contentId).text = contId
    }

    override fun setRecordTimeDuration(recordDuration: Long) {
        customRecordButton.setDuration(recordDuration.toInt())
    }

    override fun setAnswerAudioPath(answerAudioPath: String?) {
        // A null path becomes "", which replaces any earlier model path.
        modelAudioPath = answerAudioPath ?: ""
    }

    override fun setAnswerContent(answerContent: String?) {
        // The content is rendered as HTML; null shows an empty text.
        answerText.text = Html.fromHtml(answerContent ?: "")
    }

    override fun setQuestionAnswerContent(qAnsContent: String?) {
    }

    override fun setImagePath(downloadPath: String?, completion: (String) -> Unit) {
        viewModel.downloadFile(this, downloadPath ?: "", completion)
    }

    override fun createPrefetch(subType: String, prefetchList: ArrayList<String>): PrefetchFile {
        return PrefetchFile(this, subType, prefetchList)
    }

    override fun loadImageWithAnimation(fileDownloadPath: String, completion: () -> Unit) {
        // The completion runs only when the fade-in ends, so whatever the view model does next
        // waits for the image.
        HelperFunctions.loadImageView(this, questionImage, fileDownloadPath)
        questionImage.visibility = View.VISIBLE
        animate(questionImage, R.anim.fade_in_time, completion)
    }

    override fun showQuestionWithAnimation() {
        answerText.visibility = View.VISIBLE
        // The record button appears only after the text has faded in.
        animate(answerText, R.anim.fade_in_time) { showRecordButton() }
    }

    /** In repeat-from-audio the question audio is played before the text and the record button appear. */
    override fun downloadAudio(fileDownloadPath: String, completion: (String) -> Unit) {
        // In repeat-from-audio during the READ stage, completion is held until the audio finishes
        // playing. In that case the text and record button come after the audio. In any other mode
        // or stage, completion runs as soon as the file is downloaded.
        viewModel.downloadFile(this, fileDownloadPath) { path ->
            if (!isReadNRecord && viewModel.stage == RecordingViewModelASR.Stage.READ) {
                play(path) { completion(path) }
            } else {
                completion(path)
            }
        }
    }

    private fun showRecordButton() {
        // The button is reset for each item before it is shown again.
        customRecordButton.resetButton()
        customRecordButton.visibility = View.VISIBLE
        customRecordButton.showRecordButton()
        animate(customRecordButton, R.anim.slide_up_in) {}
    }

    /** Sends the recording of the current item with its expected text to the speech-scoring service. */
    override fun requestSpeechache(speechacheRequest: SpeechacheRequest) {
        // The recording path must already be stored on the item, which happens after
        // onRecordCompleted.
        val question = viewModel.questions[viewModel.stepIndex]
        progressBar.visibility = View.VISIBLE
        // The three callbacks cover a reply, a network failure and a service failure. A null reply
        // is treated like a service failure, and every path hides the progress bar.
        HelperFunctions.asrWebService(
            question.questionAnswerContent,
            speechacheRequest,
            File(question.recordedAudioPath),
            { speechResponse ->
                progressBar.visibility = View.GONE
                if (speechResponse != null) viewModel.speechResponseCompleted(speechResponse)
                else showSpeechError(CustomSnackbar.Type.API)
            },
            { showSpeechError(CustomSnackbar.Type.INTERNET) },
            { showSpeechError(CustomSnackbar.Type.API) }
        )
    }

    /**
     * The snackbar action does not resend the request itself. It shows the progress bar and leaves
     * the retry to the view model.
     */
    private fun showSpeechError(type: CustomSnackbar.Type) {
        progressBar.visibility = View.GONE
        CustomSnackbar.make(rootLayout, type) {
            progressBar.visibility = View.VISIBLE
            viewModel.retrySpeechache()
        }.show()
    }

    /** The words coloured by their scores, the overall rating, and replay of both recordings. */
    override fun showQuestionAndAnswer(speechResponse: SpeechResponse, ansAudioDownloadedPath: String) {
        HelperFunctions.setAnswerText(this, answerText, speechResponse)
        // Any rating other than "good" or "ok" falls to the bad label and red colour.
        val rating = HelperFunctions.getAnswerColor(speechResponse)
        scoreLabel.text = getString(
            when (rating) {
                "good" -> R.string.asr_rating_good
                "ok" -> R.string.asr_rating_ok
                else -> R.string.asr_rating_bad
            }
        )
        scoreLabel.setTextColor(
            ContextCompat.getColor(
                this, when (rating) {
                    "good" -> R.color.green_iap
                    "ok" -> R.color.orange_iap
                    else -> R.color.red_iap
                }
            )
        )
        scoreLabel.visibility = View.VISIBLE
        // From now on the model button plays the downloaded answer audio.
        modelAudioPath = ansAudioDownloadedPath
        replayLayout.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
        // With maxRetryCount 2, Retry shows at retryCount 0 or 1 and is hidden at 2.
        retryButton.visibility =
            if (viewModel.retryCount < viewModel.maxRetryCount) View.VISIBLE else View.GONE
    }

    override fun updateSubtitle(read: Boolean, record: Boolean, compare: Boolean, freeze: Boolean) {
        // Flags are checked in order record, compare, freeze, and the read flag is never looked
        // at. When none of the three is set, isReadNRecord alone chooses: (true, false, false,
        // false) gives the read phase in read-and-record and the listen phase in
        // repeat-from-audio.
        subtitle.text = getString(
            when {
                record -> R.string.recording_phase_record
                compare -> R.string.recording_phase_practice
                freeze -> R.string.recording_phase_done
                isReadNRecord -> R.string.recording_phase_read
                else -> R.string.recording_phase_listen
            }
        )
    }

    override fun hideUiElementsOnNextQuestion() {
        // Invisible rather than gone, so the layout keeps its place. The colour reset undoes any
        // score colouring.
        answerText.visibility = View.INVISIBLE
        answerText.setTextColor(ContextCompat.getColor(this, R.color.option_normal_text_iap))
        scoreLabel.visibility = View.GONE
        replayLayout.visibility = View.GONE
        customRecordButton.visibility = View.INVISIBLE
        nextButton.visibility = View.GONE
        retryButton.visibility = View.GONE
    }

    override fun showNextQuestionWithAnimation(animationCompleted: () -> Unit) {
        // The image is hidden at the end of the fade, before the callback, so the next item does
        // not start with the old picture.
        animate(contentLayout, R.anim.fade_out) {
            questionImage.visibility = View.INVISIBLE
            animationCompleted()
        }
    }

    /**
     * A retry clears the screen as for a new item and sets the first-phase subtitle before the
     * view model restarts the item.
     */
    override fun retryCurrentQuestion() {
        player.stopPlaying()
        hideUiElementsOnNextQuestion()
        updateSubtitle(true, false, false, false)
        viewModel.retry()
    }

    override fun result() {
        // isResult chooses between the results screen and the empty loader; the screen finishes
        // either way.
        if (viewModel.isResult) HelperFunctions.openResult(this)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    override fun showInternetDisconnected() {
        // Both error snackbars retry through internetRetry.
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { viewModel.internetRetry() }.show()
    }

    override fun showDownloadError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { viewModel.internetRetry() }.show()
    }

    override fun onRecordStarted() {
        viewModel.onRecordStarted()
    }

    override fun onRecordCompleted(recordedAudioPath: String) {
        // The button is hidden as soon as recording ends, so no second recording can start while
        // scoring runs.
        customRecordButton.visibility = View.INVISIBLE
        viewModel.onRecordCompleted(recordedAudioPath)
    }

    override fun onRecordClicked() {
    }

    private fun play(path: String, completed: () -> Unit = {}) {
        // A completion still pending from an earlier play is dropped and never runs.
        playCompleted = completed
        player.playAudioFromFilDir(path, this)
    }

    override fun onPlayerCompleted() {
        // Copying and clearing before the call lets a completion that starts a new play keep that
        // play's completion.
        val completed = playCompleted
        playCompleted = {}
        completed()
    }

    private fun animate(view: View, anim: Int, completion: () -> Unit) {
        val animation = AnimationUtils.loadAnimation(this, anim)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Completion runs only at the end of the animation, not at its start.
                completion()
            }
        })
        view.startAnimation(animation)
    }

    override fun closeInteractions() {
        finish()
    }

    override fun onBackPressed() {
        // Back asks for confirmation; the screen closes only on the positive answer.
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
        // Player and recorder are paused before the activity pauses.
        player.onPause()
        customRecordButton.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.onResume()
    }

    override fun onDestroy() {
        // The player is released and pending prefetch downloads are cancelled with the screen.
        player.releasePlayer()
        viewModel.removePrefetch()
        super.onDestroy()
    }
}
