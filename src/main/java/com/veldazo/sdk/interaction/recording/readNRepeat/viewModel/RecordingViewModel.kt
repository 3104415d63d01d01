/*
 * Runs a step-by-step read-or-repeat recording exercise over the questions of a RecordingModel
 * built from either json kind. onCreate sends header data to the view and creates the prefetcher,
 * then shows the first question. Each next call moves stepIndex forward, loads the question image
 * and then either reveals the answer or downloads the question audio before prefetching. During
 * recording, stage moves from READ to RECORD to COMPARE, and the question audio is found locally
 * or downloaded before the view compares it. The view callback does all UI work and downloading,
 * while this class keeps stepIndex, stage and retryCount.
 */
package com.veldazo.sdk.interaction.recording.readNRepeat.viewModel

import android.app.Activity
import android.util.Log
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.recording.readNRepeat.model.RecordingModel
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.ReadNRecordJson
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RepeatNPracticeJson
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.PrefetchFile
import com.veldazo.sdk.utils.config.ConfigurationJson

/**
 * Only the secondary constructors set model, so an instance made with the empty primary
 * constructor throws UninitializedPropertyAccessException on its first model access.
 */
class RecordingViewModel() {

    private val tag = RecordingViewModel::class.java.simpleName
    var retryCount = 0
    private var isReadNRecord = true
    private lateinit var model: RecordingModel
    var prefetchFile: PrefetchFile? = null
    var imagePath: String? = null
    var questions: ArrayList<RecordingModel.Contents> = ArrayList()
    private val downloadTask = DownloadTask()
    /**
     * Starts at -1 so that the first next call moves it to 0, the first question.
     */
    var stepIndex = -1
    var stage = Stage.READ
    /**
     * Local path of the current question audio, set just before compareAudio is asked for.
     */
    var qADownloadedPath = ""
    var questionSize = 0
    private var viewCallback: Callbacks? = null

    constructor(
        viewCallback: Callbacks,
        json: ReadNRecordJson,
        config: ConfigurationJson
    ) : this() {
        this.viewCallback = viewCallback
        isReadNRecord = true
        model = RecordingModel(json, config)
        // questions points to the same list object as model.questionArrayList, so recorded paths
        // written through the model show up here too.
        questionSize = model.questionArrayList.size
        questions = model.questionArrayList
    }

    constructor(
        viewCallback: Callbacks?,
        json: RepeatNPracticeJson,
        config: ConfigurationJson
    ) : this() {
        this.viewCallback = viewCallback
        isReadNRecord = false
        model = RecordingModel(json, config)
        questionSize = model.questionArrayList.size
        questions = model.questionArrayList
    }

    fun getMaxRetryCount(): Int {
        return model.maxRetryCount
    }

    val isResult: Boolean
        get() = model.isResult

    fun onCreate() {
        viewCallback?.let { callback ->
            callback.setTitle(model.title)
            callback.setSubType(model.subType)
            callback.setInstruction(model.instruction)
            callback.setContentId(model.contentId)
            callback.setType(model.subType)
            // Created before next so that the prefetch started after the first image loads has a
            // target.
            prefetchFile = callback.createPrefetch(model.subType, model.prefetchList)
        }
        next()
    }

    /**
     * The view first turns the image path into a loaded path, and completion runs only after the
     * animated image load finishes.
     */
    private fun setImage(image: String, completion: () -> Unit) {
        viewCallback?.setImagePath(image) {
            Log.e("viewModel-> ", "loadingImage $it")
            viewCallback!!.loadImageWithAnimation(it) { completion() }
        }
    }

    fun next() {
        stepIndex++
        if (stepIndex < model.questionArrayList.size) {
            Log.e(tag, "Presenting Question No.${stepIndex + 1}")
            val question = model.questionArrayList[stepIndex]
            // Only the first instruction media item is shown, so each question needs at least one.
            setImage(question.instructionQuestionMedia[0].path) {
                if (isReadNRecord) {
                    viewCallback?.showAnswerWithAnimation()
                    prefetch()
                } else
                    viewCallback?.downloadAudio(question.questionAudioPath.path) {
                        prefetch()
                    }
            }
            // These run right away, without waiting for the image to load.
            viewCallback?.setAnswerContent(question.answerContent)
            viewCallback?.setQuestionAudioPath(question.questionAudioPath.path)
            val recordDuration = question.recordDuration.toLong()
            viewCallback?.setRecordTimeDuration(recordDuration)
            // For example, stepIndex 2 out of 5 questions gives "3/5".
            val pageNo = "${stepIndex + 1}/${model.questionArrayList.size}"
            viewCallback?.setPageNo(pageNo)
        } else {
            viewCallback?.result()
        }
    }

    private fun prefetch() {
        prefetchFile?.startPrefetch()
    }

    fun retry() {
        // Steps back one so that next shows the same question again, for example 3 becomes 2 and
        // then 3. retryCount is left unchanged.
        stepIndex--
        next()
    }

    fun internetRetry() {
        // A failure during comparison repeats only the comparison, while any other stage shows the
        // question again.
        if (stage == Stage.COMPARE)
            validateAndCompareAudio()
        else
            retry()
    }

    fun removePrefetch() {
        prefetchFile?.removePendingTask()
    }

    fun nextButtonClicked() {
        stage = Stage.READ
        // On the last index the result opens directly, with no animation and no call to next.
        if (stepIndex == questionSize - 1) {
            Log.e(tag, "lastQuestion -> Show result")
            viewCallback?.result() // Move to Result
        } else {
            viewCallback?.showNextQuestionWithAnimation {
                // Inside the animation completion, retryCount is reset for each new question.
                retryCount = 0
                viewCallback!!.hideUiElementsOnNextQuestion()
                next()
                // The flags are, in order, read, record, compare and freeze, and exactly one is
                // set for each stage.
                viewCallback!!.updateSubtitle(true, false, false, false)
            }
        }
    }

    fun onRecordStarted() {
        stage = Stage.RECORD
        viewCallback?.updateSubtitle(false, true, false, false)
    }

    fun onRecordCompleted(recordedAudioPath: String) {
        // Requires stepIndex to point at a valid question, which holds only after next has shown
        // one.
        model.questionArrayList[stepIndex].recordedAudioPath = recordedAudioPath
        stage = Stage.COMPARE
        validateAndCompareAudio()
    }

    private fun validateAndCompareAudio() {
        // Compare the Actual and Question audio from the stored json model
        Log.e(tag, "Compare Audio StepIndex: $stepIndex")
        val audioPath = model.questionArrayList[stepIndex].questionAudioPath.path
        // A copy already downloaded into the subType directory is used first, so no download
        // happens.
        if (HelperFunctions.isFileAvailableInDir(audioPath, model.subType)) {
            qADownloadedPath = HelperFunctions.getDownloadedFilePath(audioPath, model.subType)
            viewCallback?.compareAudio()
            viewCallback?.updateSubtitle(false, false, true, false)
        } else {
            viewCallback?.downloadAudio(audioPath) { filePath ->
                qADownloadedPath = filePath
                viewCallback!!.compareAudio()
                viewCallback!!.updateSubtitle(false, false, true, false)
            }
        }
    }

    fun retryButtonClicked() {
        // This only counts the retry. The limit from getMaxRetryCount is not checked here.
        retryCount += 1
        Log.e(tag, "retryCount->$retryCount")
        viewCallback?.retryCurrentQuestion()
    }

    fun downloadFile(
        activity: Activity,
        downloadPath: String,
        completion: (downloadedPath: String) -> Unit
    ) {
        downloadTask.download(activity, model.subType, downloadPath, object : DownloadTask.Callbacks {
            override fun downloadError() {
                viewCallback?.showDownloadError()
            }

            override fun internetDisconnected() {
                viewCallback?.showInternetDisconnected()
            }

            override fun onDownloadCompleted(fileDownloadedPath: String) {
                // An empty path or the "nullnull" value ends the callback without calling
                // completion and without showing an error.
                if (fileDownloadedPath == "nullnull" || fileDownloadedPath == "")
                    return
                // completion runs only if the file can now be found in the subType directory, and
                // otherwise nothing happens.
                if (HelperFunctions.isFileAvailableInDir(downloadPath, model.subType)) {
                    completion(fileDownloadedPath)
                }
            }
        })
    }

    fun playerCompleted() {
        // After playback the exercise returns to READ, so internetRetry would show the question
        // again instead of comparing.
        stage = Stage.READ
        viewCallback?.updateSubtitle(false, false, false, true)
    }

    /**
     * These are UI and download operations that the view supplies. Completions passed to it
     * continue the exercise flow.
     */
    interface Callbacks {
        fun downloadAudio(fileDownloadPath: String, completion: (downLoadedFilePath: String) -> Unit)
        fun showNextQuestionWithAnimation(animationCompleted: () -> Unit)
        fun loadImageWithAnimation(fileDownloadPath: String, completion: () -> Unit)
        fun createPrefetch(subType: String, prefetchList: ArrayList<String>): PrefetchFile
        fun setTitle(title: String)
        fun setSubType(subType: String)
        fun setInstruction(instruction: String)
        fun setContentId(contId: String)
        fun setType(type: String)
        fun setImagePath(downloadPath: String, completion: (downloadedPath: String) -> Unit)
        fun setAnswerContent(answerContent: String)
        fun hideUiElementsOnNextQuestion()
        fun showAnswerWithAnimation()

        fun setQuestionAudioPath(questionAudioPath: String)
        fun setRecordTimeDuration(recordDuration: Long)
        fun setPageNo(pageNo: String)

        fun retryCurrentQuestion()
        fun updateSubtitle(
            read: Boolean,
            record: Boolean,
            compare: Boolean,
            freeze: Boolean
        )

        fun showDownloadError()

        fun showInternetDisconnected()
        fun compareAudio()

        fun result()
    }

    /**
     * The current stage, which decides what internetRetry repeats and is set back to READ when
     * moving on or after playback.
     */
    enum class Stage {
        READ,
        IMAGE,
        RECORD,
        COMPARE
    }
}
