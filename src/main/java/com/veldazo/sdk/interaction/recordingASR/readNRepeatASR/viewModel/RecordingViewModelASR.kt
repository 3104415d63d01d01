/*
 * Runs a speaking exercise one question at a time, in either read-and-record or
 * repeat-and-practice mode, and drives the view entirely through the Callbacks interface. onCreate
 * pushes the header fields, builds the prefetcher and calls next(). next() advances stepIndex,
 * loads the question image and then shows the question; in repeat mode it also waits for the
 * question audio to download. A finished recording becomes a SpeechacheRequest, and the view's
 * response returns through speechResponseCompleted, which makes sure the question audio exists
 * locally before the question and answer are presented. stepIndex is the shared cursor read by
 * every per-question method, so those methods are only valid after next() has moved it to a real
 * index.
 */
package com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel

import android.app.Activity
import android.util.Log
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.model.RecordingModelASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.ReadNRecordJsonASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.RepeatNPracticeJsonASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.PrefetchFile
import com.veldazo.sdk.utils.commonData.SpeechacheRequest
import com.veldazo.sdk.utils.config.ConfigurationJson

/**
 * Only the two secondary constructors assign model, so the members that read it (isResult,
 * maxRetryCount, onCreate and the rest) need an instance built through one of them.
 */
class RecordingViewModelASR() {
    private var viewCallback: Callbacks? = null
    private lateinit var model: RecordingModelASR
    var questionSize = 0

    var imagePath: String? = null
    var questions: ArrayList<RecordingModelASR.Contents> = arrayListOf()
    private var isReadNRecord: Boolean = true
    var prefetchFile: PrefetchFile? = null
    var retryCount: Int = 0
    private val downloadTask = DownloadTask()
    private val tag = RecordingViewModelASR::class.java.simpleName
    /**
     * Starts at -1 so that the first pre-increment in next() lands on index 0.
     */
    var stepIndex = -1
    /**
     * Moves to RECORD when recording starts, ASR_LOADING while the speech response is pending and
     * PRACTICE when the answer is shown; it returns to READ on next, retry and playback
     * completion.
     */
    var stage: Stage = Stage.READ
    /**
     * next() fills this with the question's remote audio path; presentQueAndAnswer later replaces
     * it with the local downloaded-file path.
     */
    var queAudioDownloadedPath = ""

    val isResult: Boolean
        get() = model.isResult

    val maxRetryCount: Int
        get() = model.maxRetryCount

    enum class Stage {
        READ,
        IMAGE,
        RECORD,
        ASR_LOADING,
        PRACTICE
    }

    /**
     * Read-and-record mode: the question is shown as soon as its image is loaded.
     */
    constructor(
        viewCallback: Callbacks,
        json: ReadNRecordJsonASR,
        config: ConfigurationJson
    ) : this() {
        this.viewCallback = viewCallback
        model = RecordingModelASR(json, config)
        this.isReadNRecord = true
        // questions is the same list object as model.questionArrayList, so recordedAudioPath
        // written through the model is also visible through questions.
        this.questionSize = model.questionArrayList.size
        this.questions = model.questionArrayList
    }

    /**
     * Repeat-and-practice mode, which also downloads the question audio before showing it; the
     * callback may be null here.
     */
    constructor(
        viewCallback: Callbacks?,
        json: RepeatNPracticeJsonASR,
        config: ConfigurationJson
    ) : this() {
        this.viewCallback = viewCallback
        model = RecordingModelASR(json, config)
        this.isReadNRecord = false
        this.questionSize = model.questionArrayList.size
        this.questions = model.questionArrayList
    }

    fun onCreate() {
        viewCallback?.setTitle(model.title)
        viewCallback?.setSubType(model.subType)
        viewCallback?.setInstruction(model.instruction)
        viewCallback?.setContentId(model.contentId)
        viewCallback?.setType(model.subType)

        // The prefetcher is only created when a callback exists; prefetch() and removePrefetch()
        // do nothing if it is null.
        viewCallback?.let {
            prefetchFile = it.createPrefetch(model.subType, model.prefetchList)
        }
        next()
    }

    private fun setImage(image: String, completion: () -> (Unit)) {

        // Chains three asynchronous steps: the view downloads the image, animates it in from the
        // local path, and only then runs completion.
        viewCallback?.setImagePath(image) { downloadedPath ->
            Log.e("viewModel-> ", "loadingImage " + downloadedPath)
            viewCallback!!.loadImageWithAnimation(downloadedPath) { completion() }

        }
    }

    fun next() {
        // Pre-increment, then bound check. With 3 questions, calls move stepIndex to 0, 1 and 2
        // and present them; the fourth call makes it 3 and triggers result() instead.
        if (++stepIndex < model.questionArrayList.size) {
            Log.e(tag, "Presenting Question No.${stepIndex + 1}")
            val question = model.questionArrayList[stepIndex]
            // Uses the first instruction media entry, so each question needs at least one.
            setImage(question.instructionQuestionMedia[0].path) {
                if (isReadNRecord) {
                    viewCallback?.showQuestionWithAnimation()
                    prefetch()
                } else {
                    viewCallback?.downloadAudio(question.questionAudioPath.path) {
                        viewCallback?.showQuestionWithAnimation()
                        prefetch()
                    }
                }
            }
            // These setters run synchronously, right after the image load starts and before its
            // completion fires.
            viewCallback?.setAnswerContent(question.answerContent)

            val queAudioPath = question.questionAudioPath.path
            viewCallback?.setAnswerAudioPath(queAudioPath)
            queAudioDownloadedPath = queAudioPath

            viewCallback?.setQuestionAnswerContent(question.questionAnswerContent)
            viewCallback?.setRecordTimeDuration(question.recordDuration.toLong())
            val page = "${stepIndex + 1}/${model.questionArrayList.size}"
            viewCallback?.setPageNo(page)
        } else {
            viewCallback?.result()
        }
    }


    internal fun prefetch() {
        prefetchFile?.startPrefetch()
    }

    /**
     * Steps back one and lets next() step forward again, so the same question is presented again.
     * For example, stepIndex 1 becomes 0 and next() brings it back to 1.
     */
    fun retry() {
        stepIndex -= 1
        next()
    }

    fun internetRetry() {
        retry()
    }

    fun removePrefetch() {
        prefetchFile?.removePendingTask()
    }

    fun nextButtonClicked() {
        stage = Stage.READ
        // On the last index the result is shown directly, without the next-question animation.
        if (stepIndex == questionSize - 1) {
            Log.e(tag, "lastQuestion -> Show result")
            viewCallback?.result()
        } else {
            viewCallback?.showNextQuestionWithAnimation {
                // retryCount is reset only once the transition animation has completed, and next()
                // runs after the UI elements are hidden.
                retryCount = 0
                viewCallback!!.hideUiElementsOnNextQuestion()
                next()
                // The flags are read, record, compare and freeze; exactly one is true in each call
                // in this class.
                viewCallback!!.updateSubtitle(true, false, false, false)
            }
        }
    }

    fun onRecordStarted() {
        stage = Stage.RECORD
        viewCallback?.updateSubtitle(false, true, false, false)
    }

    fun onRecordCompleted(recordedAudioPath: String) {
        stage = Stage.ASR_LOADING
        // The path is stored on the question so that retrySpeechache can resend the same
        // recording.
        model.questionArrayList[stepIndex].recordedAudioPath = recordedAudioPath
        val question = model.questionArrayList[stepIndex]
        // The question number is sent as a 1-based string, so stepIndex 0 becomes "1".
        viewCallback?.requestSpeechache(SpeechacheRequest(question.questionAnswerContent,
            (stepIndex + 1).toString(),
            question.id,
            model.subType,
            "",
            question.id,
            "",
            "Student",
            "",
            "",
            question.recordedAudioPath))

    }


    fun retryButtonClicked() {
        stage = Stage.READ
        // Incremented only here and reset only on the next question; comparing it against
        // maxRetryCount is left to the caller.
        retryCount += 1
        Log.e(tag, "retryCount->" + retryCount.toString())
        viewCallback?.retryCurrentQuestion()
    }

    fun downloadFile(activity: Activity, downloadPath: String, completion: ((String) -> Unit)) {
        downloadTask.download(activity,
            model.subType,
            downloadPath,
            object : DownloadTask.Callbacks {
                override fun downloadError() {
                    viewCallback?.showDownloadError()
                }

                override fun internetDisconnected() {
                    viewCallback?.showInternetDisconnected()
                }

                override fun onDownloadCompleted(fileDownloadedPath: String) {
                    // The literal "nullnull" and empty results are ignored. completion fires only
                    // if the file is also found in the subType's directory; otherwise nothing is
                    // reported.
                    if (fileDownloadedPath != "nullnull" && fileDownloadedPath != "") {
                        if (HelperFunctions.isFileAvailableInDir(downloadPath,
                                model.subType)
                        )
                            completion(fileDownloadedPath)
                    }
                }
            })

    }

    fun playerCompleted() {
        stage = Stage.READ
        viewCallback?.updateSubtitle(false, false, false, true)
    }

    fun speechResponseCompleted(speechResponse: SpeechResponse) {
        // If the audio is already on disk, the stored remote path is passed along and
        // presentQueAndAnswer resolves it to a local path.
        if (isFileAvailable()) {
            presentQueAndAnswer(speechResponse, queAudioDownloadedPath)
        } else {
            viewCallback?.downloadAudio(model.questionArrayList[stepIndex].questionAudioPath.path) { fileDownloadPath ->
                queAudioDownloadedPath = fileDownloadPath
                presentQueAndAnswer(speechResponse, queAudioDownloadedPath)
            }
        }
    }

    private fun isFileAvailable(): Boolean {

        return HelperFunctions.isFileAvailableInDir(model.questionArrayList[stepIndex].questionAudioPath.path,
            model.subType)
    }

    fun presentQueAndAnswer(speechResponse: SpeechResponse, ansAudioDownloadedPath: String) {
        stage = Stage.PRACTICE
        // Stores the resolved local file path, so later reads of queAudioDownloadedPath get the
        // local copy.
        queAudioDownloadedPath = getAnsAudioDownloadedPath(ansAudioDownloadedPath)
        Log.e(tag, "Presenting Ques&Ans Audio")
        Log.e(tag, "Loading Next Que: -> " + model.questionArrayList[stepIndex].questionAudioPath.path)
        Log.e(tag, "Loading Next Ans: -> " + queAudioDownloadedPath)

        viewCallback?.showQuestionAndAnswer(speechResponse, queAudioDownloadedPath)
        viewCallback?.updateSubtitle(false, false, true, false)
    }

    private fun getAnsAudioDownloadedPath(ansAudioDownloadedPath: String): String {
        // An empty argument falls back to the current question's own audio path.
        return if (ansAudioDownloadedPath.isNotEmpty()) {
            HelperFunctions.getDownloadedFilePath(ansAudioDownloadedPath, model.subType)
        } else {
            HelperFunctions.getDownloadedFilePath(model.questionArrayList[stepIndex].questionAudioPath.path,
                model.subType)
        }
    }

    fun retrySpeechache() {
        val question = model.questionArrayList[stepIndex]
        // Builds the same request as onRecordCompleted, except that the fifth argument is
        // question.id instead of an empty string.
        viewCallback?.requestSpeechache(SpeechacheRequest(question.questionAnswerContent,
            (stepIndex + 1).toString(),
            question.id,
            model.subType,
            question.id,
            question.id,
            "",
            "Student",
            "",
            "",
            question.recordedAudioPath))
    }

    /**
     * Implemented by the view. Several methods take completion lambdas that the view must call,
     * because the question flow only continues from inside them.
     */
    interface Callbacks {

        fun setTitle(title: String?)

        fun setType(type: String?)

        fun setSubType(subType: String?)

        fun setInstruction(instruction: String?)

        fun setPageNo(pageNo: String?)

        fun setRecordTimeDuration(recordDuration: Long)

        fun setAnswerAudioPath(answerAudioPath: String?)

        fun setImagePath(downloadPath: String?, completion: (String) -> (Unit))

        fun setContentId(contId: String?)

        fun setAnswerContent(answerContent: String?)

        fun setQuestionAnswerContent(qAnsContent: String?)

        fun updateSubtitle(read: Boolean, record: Boolean, compare: Boolean, freeze: Boolean)

        fun createPrefetch(subType: String, prefetchList: ArrayList<String>): PrefetchFile

        fun requestSpeechache(speechacheRequest: SpeechacheRequest)

        fun result()

        fun showQuestionAndAnswer(speechResponse: SpeechResponse, ansAudioDownloadedPath: String)

        fun loadImageWithAnimation(fileDownloadPath: String, completion: () -> (Unit))

        fun showQuestionWithAnimation()

        fun hideUiElementsOnNextQuestion()

        fun downloadAudio(fileDownloadPath: String, completion: (String) -> (Unit))

        fun retryCurrentQuestion()

        fun showNextQuestionWithAnimation(animationCompleted: () -> Unit)

        fun showInternetDisconnected()

        fun showDownloadError()


    }
}
