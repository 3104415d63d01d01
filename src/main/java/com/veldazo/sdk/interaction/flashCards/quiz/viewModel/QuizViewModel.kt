package com.veldazo.sdk.interaction.flashCards.quiz.viewModel

import android.content.Context
import android.text.SpannableStringBuilder
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.flashCards.quiz.model.QuizModel
import com.veldazo.sdk.interaction.flashCards.quiz.viewModel.helper.QuizJson
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.PrefetchFile
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlin.math.roundToInt

/**
 * Runs the flashcard quiz: presents the queued cards one by one, checks each swipe against the
 * card's statement and keeps the stage the screen replays after a pause.
 */
class QuizViewModel(data: QuizJson, config: ConfigurationJson, private val callback: Callbacks) {

    enum class Stage { READ, REVEAL_RIGHT_ANSWER, REVEAL_WRONG_ANSWER, PLAY_BG_ANSWER_AUDIO, PLAY_ANSWER_AUDIO }

    interface Callbacks {
        fun setTitle(title: String)
        fun setQuestions(contents: ArrayList<QuizModel.Contents>)
        fun createPrefetch(subType: String, prefetchList: ArrayList<String>): PrefetchFile
        fun setQuestionContentId(contentId: String)
        fun setAudioRetryCount(audioRetryCount: Int)
        fun setRevealedFrontAnswer(revealedFrontAnswer: SpannableStringBuilder)
        fun setRevealedBackAnswer(revealedBackAnswer: SpannableStringBuilder)
        fun setFrontCardImagePath(path: String, completion: (String) -> Unit)
        fun setBackCardImagePath(path: String, completion: (String) -> Unit)
        fun enableStackCard(frontImagePath: String)
        fun setBackQuestionAudioPath(backQuestionAudioPath: String?, completion: (String) -> Unit)
        fun downloadAudio(fileDownloadPath: String, completion: (String) -> Unit)
        fun presentNextQuestion()
        fun revealCorrectAnswer()
        fun shakeCard()
        fun flipCardAndShowBackCard()
        fun playBgAudio()
        fun showFooter()
        fun showInternetDisconnected()
        fun showDownloadError()
        fun result()
    }

    private val model = QuizModel(data, config)
    private val questions: ArrayList<QuizModel.Contents> = ArrayList(model.contents)
    private var stepIndex = -1
    private var prefetchFile: PrefetchFile? = null

    var stage = Stage.READ
    /** Address of the current card's back image, null when it has none. */
    var backQIDownloadedPath: String? = null
    /** Local file of the current card's answer audio, once downloaded. */
    var backQADownloadedPath: String? = null
    val subtype: String get() = model.subType

    fun onCreate() {
        callback.setTitle(model.title)
        callback.setQuestions(questions)
        prefetchFile = callback.createPrefetch(model.subType, model.prefetchList)
        next()
    }

    /** Presents the card after the current one; called once the previous card has left the stack. */
    fun next() {
        stepIndex++
        present()
    }

    private fun present() {
        val card = questions.getOrNull(stepIndex) ?: return callback.result()
        stage = Stage.READ
        backQIDownloadedPath = card.backImage
        backQADownloadedPath = null
        callback.setQuestionContentId(card.contentId)
        callback.setAudioRetryCount(model.audioRetryCount)
        callback.setRevealedFrontAnswer(SpannableStringBuilder(HelperFunctions.setHtml(card.frontText)))
        callback.setRevealedBackAnswer(SpannableStringBuilder(HelperFunctions.setHtml(card.backText)))
        card.backImage?.let { callback.setBackCardImagePath(it) {} }
        card.answerAudio?.let { callback.downloadAudio(it) { path -> backQADownloadedPath = path } }
        callback.setBackQuestionAudioPath(card.backAudio) {}
        callback.setFrontCardImagePath(card.frontImage) { path ->
            callback.enableStackCard(path)
            prefetchFile?.startPrefetch()
        }
    }

    /** Next, the 5-second timer and Skip: another card if one is queued, else the result. */
    fun nextButtonClicked() {
        if (stepIndex + 1 < questions.size) callback.presentNextQuestion() else callback.result()
    }

    /**
     * Skip: the current card is queued again at the end, so it comes back after the others. The
     * queue is the stack's adapter list, whose position follows the cards taken away.
     */
    fun skipQueToBack() {
        questions.getOrNull(stepIndex)?.let { questions.add(it) }
    }

    /** A right swipe answers "true", a left one "false"; only a card's first answer is scored. */
    fun validateAnswer(answer: Boolean) {
        val card = questions.getOrNull(stepIndex) ?: return
        val isRight = answer == card.isTrue
        if (!card.isAnswered) {
            card.isAnswered = true
            card.answer = isRight
            model.totalQuestionCorrect = model.contents.count { it.answer == true }
        }
        if (isRight) {
            stage = Stage.REVEAL_RIGHT_ANSWER
            callback.revealCorrectAnswer()
        } else {
            stage = Stage.REVEAL_WRONG_ANSWER
            callback.shakeCard()
        }
    }

    fun changeStage(stage: Stage) {
        this.stage = stage
    }

    fun flipCard() {
        callback.flipCardAndShowBackCard()
    }

    fun downloadFile(context: Context, path: String, completion: (String) -> Unit) {
        DownloadTask().download(context, model.subType, path, object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) {
                completion(fileDownloadedPath)
            }

            override fun internetDisconnected() {
                completion("NETWORK_ERROR")
            }

            override fun downloadError() {
                completion("DOWNLOAD_ERROR")
            }
        })
    }

    /** After a connection error the current card is set up again. */
    fun internetRetry() {
        present()
    }

    fun isResult(): Boolean = model.isResult

    fun isScorable(): Boolean = model.isScorable

    fun getOverallPercentage(): String? =
        if (model.totalQuestions == 0) null
        else (model.totalQuestionCorrect * 100f / model.totalQuestions).roundToInt().toString()

    fun playAudioStarted() {
        stage = Stage.PLAY_ANSWER_AUDIO
    }

    fun playButtonAudioCompleted() {
        stage = Stage.READ
    }

    fun bgAudioPlayerCompleted() {
        stage = Stage.READ
    }

    fun removePrefetch() {
        prefetchFile?.removePendingTask()
    }
}
