/*
 * Runs a flash-card quiz screen. It sizes the card stack from the display height, builds a
 * QuizViewModel from the intent's JSON and configuration extras, and then serves as the view side
 * of that model through its callback methods. Card images and audio come from the local directory
 * when present and are downloaded otherwise; failures raise a persistent snackbar whose retry goes
 * back to the model. A swipe past the threshold calls validateAnswer with the swipe side, which
 * leads to a reveal animation, background answer audio, and a footer with a Next button and a
 * five-second auto-advance timer. The flags isButtonClicked, isForceNext and Session.audioPlaying,
 * together with the model's stage, coordinate taps, the timer and restarting the current step
 * after pause and resume.
 */
package com.veldazo.sdk.interaction.flashCards.quiz.view

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.PlayButton
import com.veldazo.sdk.customView.flashCards.CardAnimator
import com.veldazo.sdk.customView.flashCards.CardUtils
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.flashCards.quiz.adapter.QuizCardAdapter
import com.veldazo.sdk.interaction.flashCards.quiz.model.QuizModel
import com.veldazo.sdk.interaction.flashCards.quiz.viewModel.QuizViewModel
import com.veldazo.sdk.interaction.flashCards.quiz.viewModel.helper.QuizJson
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.PrefetchFile
import com.veldazo.sdk.utils.config.ConfigurationJson
import com.veldazo.sdk.utils.customview.CardStack
import kotlinx.android.synthetic.main.flashcard_quiz.*

class QuizActivity : AppCompatActivity(), CardAnimator.Callback,
    CardStack.CardEventListener,
    QuizViewModel.Callbacks,
    View.OnClickListener,
    HeaderView.Callbacks,
    CustomSnackbar.Callback,
    PlayButton.OnPlayListener,
    CustomMediaPlayer.OnPlayerListener {

    // Remote path of the current back-card image, kept so flipCardAndShowBackCard can download it
    // again if the file is missing at flip time; presentNextQuestion clears it for each question.
    private var backCardImagePath: String = ""
    // Answer texts supplied by the model and shown by the reveal animations; they stay empty until
    // the setters are called.
    private var revealedFrontAnswer: SpannableStringBuilder = SpannableStringBuilder()
    private var revealedBackAnswer: SpannableStringBuilder = SpannableStringBuilder()
    private val tag = QuizActivity::class.java.simpleName
    private lateinit var mCardAdapter: QuizCardAdapter

    private lateinit var viewModel: QuizViewModel
    // Number of replays the play button still allows; onPlayAudioCompleted lowers it, and the
    // button hides once it reaches zero.
    private var audioRetryCount = 0
    // True while a Next action or button audio is in progress, so onClick ignores repeated Next
    // taps; showFooter, the timer runnable and onPlayAudioCompleted reset it.
    private var isButtonClicked = false
    // Set only by the auto-advance timer, so that result() can tell an automatic advance from one
    // the user requested.
    private var isForceNext = false

    private var customSnackbar: CustomSnackbar? = null
    val downloadTask = DownloadTask()
    val customMediaPlayer = CustomMediaPlayer()

    // Both width and height are fractions of the display height. For example, with a height of
    // 2000 a phone card is 1200 high and 900 wide, and a landscape tablet card is 1300 by 1000.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.flashcard_quiz)

        val displayMetrics = HelperFunctions.getWindowManager(this)
        // Tablets may rotate, so their card size depends on the current orientation; phones are
        // locked to portrait and use one fixed ratio.
        if (Session.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                defaultStackCard.layoutParams.height = (displayMetrics.height * 0.55).toInt()
                defaultStackCard.layoutParams.width = (displayMetrics.height * 0.4).toInt()
            } else {
                defaultStackCard.layoutParams.height = (displayMetrics.height * 0.65).toInt()
                defaultStackCard.layoutParams.width = (displayMetrics.height * 0.5).toInt()
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            defaultStackCard.layoutParams.height = (displayMetrics.height * 0.6).toInt()
            defaultStackCard.layoutParams.width = (displayMetrics.height * 0.45).toInt()
        }

        // The view model is only created when the extras are present; the calls to viewModel
        // further down rely on it being initialized here.
        intent.extras?.let {
            val data = HelperFunctions.gson.fromJson(it.getString("jsonKey"), QuizJson::class.java)
            val configData: ConfigurationJson = it.get("iapConfigKey") as ConfigurationJson
            viewModel = QuizViewModel(data, configData, this)
        }

        cardStack.mCardAnimator.setCallback(this)
        cardStack.setEventListener(this)
        cardStack.setContentResource(R.layout.card_item_quiz)
        // Swiping stays off until enableStackCard runs, which happens once the front image is
        // ready.
        cardStack.isEnabled = false
        cardStack.setCanSwipe(false)
        cardStack.setTablet(Session.isTablet())

        // The adapter starts empty; the model fills it later through setQuestions, which is why it
        // is attached before viewModel.onCreate.
        val mDataObjects = ArrayList<QuizModel.Contents>()
        mCardAdapter = QuizCardAdapter(this, mDataObjects)
        cardStack.adapter = mCardAdapter
        viewModel.onCreate()

        headerView.setCallback(this)
        nextButton.setOnClickListener(this)
        skipButton.setOnClickListener(this)

        customMediaPlayer.setPlayerListener(this)
        customPlayButton.setPlayListener(this)

        if(Session.isTablet()) {
            CardUtils.setCardPadding(cardStack, this)
        }
    }

    // Synchronized on the activity, so two clicks cannot both pass the Next guard at the same
    // time.
    @Synchronized
    override fun onClick(view: View?) {
        when(view!!.id) {
            R.id.cardStack -> {
                cardStack.isEnabled = false
            }
            R.id.nextButton -> {

                // Next is only accepted when no earlier Next is pending and no audio is flagged as
                // playing. Setting Session.audioPlaying here blocks further taps until
                // moveToNextQuestion clears it.
                if ((!isButtonClicked) && (!Session.audioPlaying)) {
                    Log.e(tag, "Next clicked")
                    isButtonClicked = true
                    Session.audioPlaying = true
                    viewModel.nextButtonClicked()
                }else {
                    Log.e(tag, "Next re-clicked")
                }
            }
            R.id.skipButton -> {
                Log.e(tag, "Skip clicked")
                cardStack.isEnabled = false
                cardStack.setCanSwipe(false)
                skipAndGoNextQue()
            }
        }
    }

    // Sends the current question to the back of the queue through the model, refreshes the
    // adapter, and then advances as if Next had been pressed.
    private fun skipAndGoNextQue() {
        hideSkipButton()
        viewModel.skipQueToBack()
        if (cardStack.adapter.viewTypeCount <= 3) {
            cardStack.adapter.notifyDataSetChanged()
            mCardAdapter.notifyDataSetChanged()
        }
        viewModel.nextButtonClicked()
    }

    override fun setQuestionContentId(contentId: String) {
        questionContentId.text = contentId
    }

    // Repeats the sizing from onCreate with the new orientation. On tablets it also reapplies the
    // card padding, because the card size changes.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val displayMetrics = HelperFunctions.getWindowManager(this)
        if (Session.isTablet()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                defaultStackCard.layoutParams.height = (displayMetrics.height * 0.55).toInt()
                defaultStackCard.layoutParams.width = (displayMetrics.height * 0.4).toInt()
            } else {
                defaultStackCard.layoutParams.height = (displayMetrics.height * 0.65).toInt()
                defaultStackCard.layoutParams.width = (displayMetrics.height * 0.5).toInt()
            }
            CardUtils.setCardPadding(cardStack, this)
        } else {
            defaultStackCard.layoutParams.height = (displayMetrics.height * 0.6).toInt()
            defaultStackCard.layoutParams.width = (displayMetrics.height * 0.45).toInt()
        }
    }

    // Clears the audio flag after advancing so the next question's Next button can be accepted
    // again.
    override fun moveToNextQuestion() {
        viewModel.next()
        Session.audioPlaying = false
    }

    override fun swipeStart(section: Int, distance: Float) {
        Log.e(tag, "Card swipe started")
    }

    // Skip cannot be clicked during a drag, so the card cannot be skipped and swiped at the same
    // time.
    override fun swipeContinue(section: Int, distanceX: Float, distanceY: Float) {
        Log.e(tag, "Card swipe continued")
        skipButton.isClickable = false
    }

    // The drag counts as an answer only beyond mThreshold. A 320 px drag returns true and hides
    // Skip; a 250 px drag returns false and makes Skip clickable again.
    override fun swipeEnd(section: Int, distance: Float): Boolean {
        return if (distance > mThreshold) {
            Log.e(tag, "swipeEndCompleted:$section-$distance")
            cardStack.isEnabled = false
            hideSkipButton()
            true
        } else {
            skipButton.isClickable = true
            false
        }
    }

    // The left side is passed to validateAnswer as false and the right side as true. Swiping is
    // locked first so the same card cannot be validated twice.
    override fun leftSideCallback() {
        Log.e(tag, "Left side callback")
        cardStack.isEnabled = false
        cardStack.setCanSwipe(false)
        viewModel.validateAnswer(false)
    }

    override fun rightSideCallback() {
        Log.e(tag, "Right side callback")
        cardStack.isEnabled = false
        cardStack.setCanSwipe(false)
        viewModel.validateAnswer(true)
    }

    override fun discardCompleted(mIndex: Int, direction: Int) {
        Log.e(tag, "Card discard completed")
    }

    override fun topCardTapped() {
        Log.i(tag, "top card tapped")
    }

    // Resets per-question state before the current card is removed. The pending auto-advance and
    // the animator callbacks are cancelled so they cannot act on the next card.
    override fun presentNextQuestion() {
        isForceNext = false
        backCardImagePath = ""
        cardStack.isEnabled = false
        cardStack.setCanSwipe(false)
        nextHandler.removeCallbacks(runnable)
        cardStack.mCardAnimator.removeCallbacks()
        customPlayButton.visibility = View.GONE
        cardStack.removeCurrentCard()
        skipButton.isClickable = true
        nextButton.isClickable = true
        nextButton.visibility = View.GONE
    }

    // Starts the flip at once and fills in the back card after 200 ms. The answer audio starts
    // right away, either when there is no back image or when its local path is not empty.
    override fun flipCardAndShowBackCard() {
        cardStack.mCardAnimator.flipCard()
        Handler().postDelayed({
            if (viewModel.backQIDownloadedPath != null) {
                cardStack.mCardAnimator.updateRevealedQuestion(revealedBackAnswer)
                // If the back image is missing locally, it is downloaded again from
                // backCardImagePath; the view is then updated from the local path built from
                // backQIDownloadedPath, not from the value returned by the download.
                if (!HelperFunctions.isFileAvailableInDir(viewModel.backQIDownloadedPath!!, viewModel.subtype)) {
                    viewModel.downloadFile(this, backCardImagePath) { fileDownloadedPath ->
                        when (fileDownloadedPath) {
                            "NETWORK_ERROR" -> {
                                runOnUiThread {
                                    showInternetDisconnected()
                                }
                            }
                            "DOWNLOAD_ERROR" -> {
                                runOnUiThread {
                                    showDownloadError()
                                }
                            }
                            "" -> {
                                // An empty result is treated like a download error here. In
                                // setFrontCardImagePath, the same case shows the sync-issue
                                // message instead.
                                runOnUiThread {
                                    showDownloadError()
                                }
                            }
                            else -> {
                                cardStack.updateView(HelperFunctions.getDownloadedFilePath(viewModel.backQIDownloadedPath!!, viewModel.subtype))
                            }
                        }
                    }
                } else {
                    cardStack.updateView(
                        HelperFunctions.getDownloadedFilePath(
                            viewModel.backQIDownloadedPath!!,
                            viewModel.subtype
                        )
                    )
                }
            }
        }, 200L)

        if ((viewModel.backQIDownloadedPath != null) && (HelperFunctions.getDownloadedFilePath(viewModel.backQIDownloadedPath!!, viewModel.subtype).isNotEmpty())) {
            playBgAudio()
        } else if ((viewModel.backQIDownloadedPath == null)) {
            playBgAudio()
        }
    }

    override fun setQuestions(contents: ArrayList<QuizModel.Contents>) {
        mCardAdapter.updateContents(contents)
        cardStack.adapter?.let {
            Log.i(tag, "CardStack Size: ${cardStack.adapter.count}")
        }
    }

    // With a null path the play button is disabled and hidden, and completion is never called. A
    // cached file completes right away; a download completes only on success, and errors show a
    // snackbar instead.
    override fun setBackQuestionAudioPath(backQuestionAudioPath: String?, completion: (String) -> Unit) {
        if (backQuestionAudioPath != null) {
            if (HelperFunctions.isFileAvailableInDir(backQuestionAudioPath, viewModel.subtype)) {
                customPlayButton.enablePlayButton(HelperFunctions.getDownloadedFilePath(backQuestionAudioPath, viewModel.subtype))
                completion(HelperFunctions.getDownloadedFilePath(backQuestionAudioPath, viewModel.subtype))
            } else {
                downloadTask.download(this, viewModel.subtype, backQuestionAudioPath, object : DownloadTask.Callbacks {
                    override fun internetDisconnected() {
                        showInternetDisconnected()
                    }

                    override fun downloadError() {
                        showSyncIssue()
                    }

                    override fun onDownloadCompleted(fileDownloadedPath: String) {
                        customPlayButton.enablePlayButton(fileDownloadedPath)
                        completion(fileDownloadedPath)
                    }

                })
            }
        } else {
            customPlayButton.disablePlayButton()
            customPlayButton.visibility = View.GONE
        }
    }

    override fun createPrefetch(subType: String, prefetchList: ArrayList<String>): PrefetchFile {
        return PrefetchFile(this, subType, prefetchList)
    }

    // completion is only called with a usable local path. The network, download-error and empty
    // results each raise a snackbar on the UI thread and leave the card waiting for a retry.
    override fun setFrontCardImagePath(path: String, completion: (String) -> Unit) {
        if (HelperFunctions.isFileAvailableInDir(path, viewModel.subtype)) {
            completion(HelperFunctions.getDownloadedFilePath(path, viewModel.subtype))
        } else {
            viewModel.downloadFile(this, path) { fileDownloadedPath ->
                when (fileDownloadedPath) {
                    "NETWORK_ERROR" -> {
                        runOnUiThread {
                            showInternetDisconnected()
                        }
                    }
                    "DOWNLOAD_ERROR" -> {
                        runOnUiThread {
                            showDownloadError()
                        }
                    }
                    "" -> {
                        runOnUiThread {
                            showSyncIssue()
                        }
                    }
                    else -> {
                        completion(fileDownloadedPath)
                    }
                }
            }
        }
    }

    // Last step in preparing a card: it shows the front image and then enables swiping and Skip.
    override fun enableStackCard(frontImagePath: String) {
        Log.e(tag, "swipe enabled")
        cardStack.updateView(frontImagePath)

        cardStack.isEnabled = true
        cardStack.setCanSwipe(true)
        skipButton.visibility = View.VISIBLE
    }

    // Unlike the front image, every download result, including the error strings, is passed
    // straight to completion without any check.
    override fun setBackCardImagePath(path: String, completion: (String) -> Unit) {
        backCardImagePath = path
        if (HelperFunctions.isFileAvailableInDir(path, viewModel.subtype)) {
            completion.invoke(HelperFunctions.getDownloadedFilePath(path, viewModel.subtype))
        } else {
            viewModel.downloadFile(this, path) { fileDownloadedPath ->
                completion(fileDownloadedPath)
            }
        }
    }

    override fun setRevealedFrontAnswer(revealedFrontAnswer: SpannableStringBuilder) {
        this.revealedFrontAnswer =  revealedFrontAnswer
    }

    override fun setRevealedBackAnswer(revealedBackAnswer: SpannableStringBuilder) {
        this.revealedBackAnswer = revealedBackAnswer
    }

    override fun setTitle(title: String) {
        headerView.setTitle(title)
    }

    // Moves on to the next question automatically once the footer delay has passed
    private var runnable = Runnable {
        // Clearing isButtonClicked and setting isForceNext marks the coming advance as automatic;
        // result() checks isForceNext when the quiz ends.
        isButtonClicked = false
        isForceNext = true
        cardStack.mCardAnimator.removeCallbacks()
        viewModel.nextButtonClicked()
    }

    // Holds the five-second auto-advance. Every path that starts audio or changes question removes
    // the runnable from this handler first.
    private var nextHandler = Handler()

    private fun startDelayToNextQuestion() {
        nextHandler.postDelayed(runnable, 5000)
    }

    // The play button is enabled with whatever path the download returns, before completion runs.
    override fun downloadAudio(fileDownloadPath: String, completion: (String) -> Unit) {
        viewModel.downloadFile(this, fileDownloadPath) { fileDownloadedPath ->
            customPlayButton.enablePlayButton(fileDownloadedPath)
            completion(fileDownloadedPath)
        }
    }

    // Does nothing while the app is in the background. If there is no answer audio, the footer is
    // shown at once; otherwise onPlayerCompleted shows it when playback ends.
    override fun playBgAudio() {
        if (Session.appInForeground) {
            viewModel.backQADownloadedPath?.let { customMediaPlayer.playAudioFromFilDir(it, null) }
                ?: run {
                    showFooter()
                }
        }
    }

    // The replay button appears only while replays remain. The Next button is enabled, and the
    // five-second auto-advance starts.
    override fun showFooter() {
        isButtonClicked = false
        if (audioRetryCount <= 0) {
            Log.e(tag, "CPB GONE")
            customPlayButton.visibility = View.GONE
        } else {
            Log.e(tag, "CPB VISIBLE")
            customPlayButton.visibility = View.VISIBLE
        }
        nextButton.isClickable = true
        nextButton.visibility = View.VISIBLE
        startDelayToNextQuestion()

    }

    // Shows the right-answer colour first; after the animation, the answer audio starts and the
    // revealed text is updated.
    override fun revealCorrectAnswer() {
        Log.e(tag, "Reveal correct answer")
        cardStack.mCardAnimator.revealRightColor(revealedFrontAnswer.toString()) {
            playBgAudio()
            cardStack.mCardAnimator.updateRevealedQuestion(revealedFrontAnswer)
        }
    }

    // The wrong-colour reveal and the shake run together. When the reveal finishes, the stage
    // moves to PLAY_BG_ANSWER_AUDIO before the model is asked to flip, so a pause after that point
    // resumes through flipCardAndShowBackCard.
    override fun shakeCard() {
        Log.e(tag, "Card shake starts")
        cardStack.mCardAnimator.revealWrongColor(revealedFrontAnswer.toString()) {
            viewModel.changeStage(QuizViewModel.Stage.PLAY_BG_ANSWER_AUDIO)
            viewModel.flipCard()
            cardStack.mCardAnimator.updateRevealedQuestion(revealedFrontAnswer)
        }

        cardStack.mCardAnimator.shakeCard {
            Log.e(tag, "Card shake ends")
        }
    }

    private fun hideSkipButton() {
        skipButton.visibility = View.GONE
    }

    override fun closeInteractions() {
        finish()
    }

    override fun retryInternet() {
        retryApiRequest()
    }

    // Drops the current snackbar so that the next error creates a new one, and then asks the model
    // to retry.
    override fun retryApiRequest() {
        customSnackbar?.dismiss()
        customSnackbar = null
        viewModel.internetRetry()
    }

    // At the end of the quiz, if the last advance came from the timer, a placeholder card and the
    // Next button are shown and isForceNext is cleared, so the next Next tap reaches the result
    // branch. Otherwise the result screen opens, with the percentage only when the quiz is
    // scorable, and the activity finishes.
    override fun result() {
        if (viewModel.isResult()) {
            if (isForceNext) {
                cardStack.visibility = View.GONE
                skipButton.visibility = View.GONE
                defaultStackCard.visibility = View.VISIBLE
                customPlayButton.visibility = View.GONE
                nextButton.visibility = View.VISIBLE
                nextButton.isClickable = true
                isForceNext = false
                return
            } else {
                if (viewModel.isScorable()) {
                    HelperFunctions.openResultWithData(this, viewModel.getOverallPercentage())
                } else {
                    HelperFunctions.openResultWithData(this, null)
                }
            }
        } else {
            HelperFunctions.openEmptyLoaderActivity(this)
        }
        finish()
    }

    private fun showSyncIssue() {
        showSnackbar(getString(R.string.sync_issue), getString(R.string.try_again))
    }

    override fun showInternetDisconnected() {
        runOnUiThread {
            showSnackbar(getString(R.string.internet_message), getString(R.string.retry))
        }
    }

    // Uses the same message as showSyncIssue but posts to the UI thread itself, so download
    // callbacks from other threads can call it directly.
    override fun showDownloadError() {
        runOnUiThread {
            showSnackbar(getString(R.string.sync_issue), getString(R.string.try_again))
        }
    }

    // Swiping is locked while any error is shown. If a snackbar is already visible, its text is
    // replaced instead of stacking a second one; a new one stays until it is dismissed through
    // retryApiRequest.
    private fun showSnackbar(upperText: String?, bottomText: String?) {
        Log.e(tag, "swipe disabled")
        cardStack.isEnabled = false
        cardStack.setCanSwipe(false)
        if (customSnackbar != null && customSnackbar!!.isShown) {
            customSnackbar?.updateView(
                upperText,
                bottomText
            )
        } else {
            val rootLayout = findViewById<CoordinatorLayout>(R.id.rootLayout)
            customSnackbar = CustomSnackbar.make(
                rootLayout,
                upperText,
                bottomText,
                this
            )
            customSnackbar!!.let {
                it.setBehavior(NoSwipeBehavior())
                it.setDuration(Snackbar.LENGTH_INDEFINITE)
                it.show()
            }
        }
    }

    // Stops the error snackbar from being swiped away, so the user has to use its action.
    inner class NoSwipeBehavior : BaseTransientBottomBar.Behavior() {

        override fun canSwipeDismissView(child: View): Boolean {
            return false
        }
    }

    override fun setAudioRetryCount(audioRetryCount: Int) {
        this.audioRetryCount = audioRetryCount
    }

    // Cancels the auto-advance so it cannot interrupt the answer audio that the user started, and
    // marks a Next action as in progress.
    override fun onPlayAudioStarted() {
        isButtonClicked = true
        viewModel.playAudioStarted()
        nextHandler.removeCallbacks(runnable)
        isForceNext = false
    }

    // Uses up one replay. For example, a count of 2 becomes 1 and the button stays visible; the
    // next completion brings it to 0 and hides the button. The auto-advance timer then restarts.
    override fun onPlayAudioCompleted() {
        isButtonClicked = false
        viewModel.playButtonAudioCompleted()
        if (audioRetryCount > 0) {
            audioRetryCount--
        }
        if (audioRetryCount > 0) {
            customPlayButton.enableButton()
            Log.e(tag, "CPB VISIBLE")
            customPlayButton.visibility = View.VISIBLE
        } else {
            Log.e(tag, "CPB GONE")
            customPlayButton.visibility = View.GONE
        }
        startDelayToNextQuestion()
    }

    // The stage goes back to READ before the footer appears, so a later pause does not try to
    // replay the background audio.
    override fun onPlayerCompleted() {
        viewModel.changeStage(QuizViewModel.Stage.READ)
            viewModel.bgAudioPlayerCompleted()
            showFooter()
    }

    // The two reveal stages return early and skip reverse(); PLAY_BG_ANSWER_AUDIO stops the audio
    // and then falls through to the later checks.
    override fun onPause() {
        super.onPause()
        if (viewModel.stage == QuizViewModel.Stage.REVEAL_RIGHT_ANSWER) {
            Log.e(tag, "stage paused: REVEAL_RIGHT_ANSWER")
            cardStack.mCardAnimator.quizCallbacks()
            cardStack.mCardAnimator.removeFlipAnimation()
            customMediaPlayer.stopPlaying()
            return
        } else if (viewModel.stage == QuizViewModel.Stage.REVEAL_WRONG_ANSWER) {
            Log.e(tag, "stage paused: REVEAL_WRONG_ANSWER")
            cardStack.mCardAnimator.quizCallbacks()
            cardStack.mCardAnimator.clearShakeAnimation()
            return
        } else if (viewModel.stage == QuizViewModel.Stage.PLAY_BG_ANSWER_AUDIO) {
            Log.e(tag, "stage paused: PLAY_BG_ANSWER_AUDIO")
            cardStack.mCardAnimator.quizCallbacks()
            cardStack.mCardAnimator.removeFlipAnimation()
            customMediaPlayer.stopPlaying()
        }

        if (viewModel.stage == QuizViewModel.Stage.PLAY_ANSWER_AUDIO) {
            Log.e(tag, "stage paused: PLAY_ANSWER_AUDIO")
            customPlayButton.stopPlaying()
        }

        // This check covers pauses that happen before onCreate has set the adapter.
        if (::mCardAdapter.isInitialized) {
            cardStack.mCardAnimator.reverse()
        }
    }

    // Restarts whatever step the model's stage shows was interrupted by onPause.
    // REVEAL_WRONG_ANSWER returns at once, while the other stages are checked one after another.
    override fun onResume() {
        super.onResume()
        Analytics.sendScreenViews(this, "iap_flashcards_quiz", "QuizActivity")
        Analytics.sendFireBaseEvent(this, "iap_flashcards_quiz", "QuizActivity")
        if (viewModel.stage == QuizViewModel.Stage.REVEAL_WRONG_ANSWER) {
            Log.e(tag, "stage resumed: SHAKE_CARD")
            shakeCard()
            return
        }
        if (viewModel.stage == QuizViewModel.Stage.REVEAL_RIGHT_ANSWER) {
            Log.e(tag, "stage resumed: REVEAL_RIGHT_ANSWER")
            revealCorrectAnswer()
        }
        if (viewModel.stage == QuizViewModel.Stage.PLAY_BG_ANSWER_AUDIO) {
            Log.e(tag, "stage resumed: PLAY_BACKGROUND_AUDIO")
            flipCardAndShowBackCard()
        }

        if (viewModel.stage == QuizViewModel.Stage.PLAY_ANSWER_AUDIO) {
            Log.e(tag, "stage paused: PLAY_ANSWER_AUDIO")
            customPlayButton.playButtonClicked()
        }
    }

    // Back does not leave at once; the activity only finishes if the user confirms the exit
    // dialog.
    override fun onBackPressed() {
        val dialogTitle = this.resources.getString(R.string.exit_dialog_title)
        val dialogDesc = this.resources.getString(R.string.exit_dialog_desc)
        val dialogPositive = this.resources.getString(R.string.exit_dialog_positive)
        val dialogNegative = this.resources.getString(R.string.exit_dialog_negative)
        HelperFunctions.showMaterialAlert(this, dialogTitle, dialogDesc, dialogPositive, dialogNegative) {
            closeInteractions()
        }
    }

    // The timer is cancelled and the downloads are stopped before the shared Session flags are
    // reset and the files directory is passed to deleteFilDir, so no callback runs on a destroyed
    // screen.
    override fun onDestroy() {
        nextHandler.removeCallbacks(runnable)
        downloadTask.onDestroy("downloadImageDestroyed")
        Session.audioPlaying = false
        Session.recording = false
        HelperFunctions.deleteFilDir(filesDir.absolutePath)
        viewModel.removePrefetch()

        super.onDestroy()
        Log.e(tag, ": Destroyed")
    }

    companion object {
        /**
         * Minimum drag distance, in the units swipeEnd receives, for a swipe to count as an
         * answer.
         */
        private const val mThreshold: Float = 300.0f
    }
}
