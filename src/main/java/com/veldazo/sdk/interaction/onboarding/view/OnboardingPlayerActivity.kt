/*
 * Runs a step-by-step onboarding screen whose layout changes with `OnboardingFlow.currentStep` and
 * with callbacks from `OnboardingViewModel`. `onCreate` gets the view model, gives it the
 * territory name and starts loading, then registers this activity as the listener of the view
 * model, the video view, the speaker-test button, the media player and the record button. The view
 * model answers through callbacks such as `dataLoaded`, `showCheckPointProgress`,
 * `showConceptCheck` and `validateAndShowAudioSetup`, which switch view visibility and text. Taps
 * arrive in `onClick`, are gated by the shared `isClicked` and `disableViews` flags, and advance
 * the flow through `onboardingViewModel.nextClicked(this)`. The audio setup runs a speaker test
 * and then a record test, each answered with a yes/no footer. Loading errors show snackbars whose
 * action retries.
 */
package com.veldazo.sdk.interaction.onboarding.view

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.MediaPlayerButtonOnboarding
import com.veldazo.sdk.customView.RecordButtonOnboarding
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.onboarding.OnboardingFlow
import com.veldazo.sdk.interaction.onboarding.adapters.OptionsAdapter
import com.veldazo.sdk.interaction.onboarding.viewModel.OnboardingViewModel
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.Swrve
import kotlinx.android.synthetic.main.activity_onboarding_video.*
import java.util.Locale

/**
 * Implements eight listener interfaces, so this one instance receives view-model, video, spinner,
 * option, record, media-player, click and speaker-button callbacks.
 */
internal class OnboardingPlayerActivity : AppCompatActivity(), OnboardingViewModel.Callback,
    BaseGenericView.Callback,
    AdapterView.OnItemSelectedListener, OptionsAdapter.Callback,
    RecordButtonOnboarding.OnRecordListener, CustomMediaPlayer.OnPlayerListener,
    View.OnClickListener, MediaPlayerButtonOnboarding.Callback {

    /**
     * Assigned in `onCreate`; `onDestroy` checks `isInitialized` before using it.
     */
    internal lateinit var onboardingViewModel: OnboardingViewModel
    private val TAG = OnboardingPlayerActivity::class.java.simpleName
    /**
     * Plays the speaker-test sound; paused and resumed with the activity and released in
     * `onDestroy`.
     */
    private var customMediaPlayer: CustomMediaPlayer = CustomMediaPlayer()
    /**
     * Request code passed to `requestPermissions` and matched again in
     * `onRequestPermissionsResult`.
     */
    private var allPermissions = 1
    /**
     * `RECORD_AUDIO` is the only permission requested, so `onRequestPermissionsResult` inspects
     * only the first grant result.
     */
    private var permissions =
        arrayOf(Manifest.permission.RECORD_AUDIO)
    /**
     * Set by `goToDashboard` and read later when `navigateToDashboard` is called back, so it
     * carries the user's choice across the asynchronous next step.
     */
    private var openIap = false
    private lateinit var optionsAdapter: OptionsAdapter
    /**
     * Click lock. It is set when `onClick` accepts a tap, and also by `showLoading` and
     * `mediaButtonClicked`. It is cleared by the handlers that finish at once and by later
     * callbacks such as `hideLoading`, `answerRevealed`, `playCompleted` and
     * `validateAndShowAudioSetup`. The error snackbars also read it to decide whether to repeat a
     * pending `nextClicked`.
     */
    private var isClicked = false

    // Read from the view model on every access so it always reflects the current step
    private val getPlayerData
        get() = onboardingViewModel.playerData
    /**
     * True while an internet or sync error snackbar is pending; `onClick` ignores every tap until
     * the snackbar action clears it.
     */
    private var disableViews = false


    /**
     * The view model must exist before `initialiseCallbacks` registers this activity with it.
     * `loadData` is started before the callbacks and the options adapter are set up, which is why
     * `showConceptCheck` checks that the adapter is initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_video)
        HelperFunctions.setOrientation(this)
        onboardingViewModel =
            ViewModelProvider(this)
                .get(OnboardingViewModel::class.java)
        // A missing extras bundle or key both give an empty string. The value is assigned before
        // `loadData` so the view model has it while loading.
        onboardingViewModel.dTerritoryName = intent?.extras?.getString("territoryName", "") ?: ""
        onboardingViewModel.loadData()
        initialiseCallbacks()
        initialiseListeners()
        initialiseUIElements()
        recordButtton.setDuration(6000L)
    }

    private fun initialiseUIElements() {
        // The activity serves as the adapter's callback, so option events come back to this
        // instance.
        optionsAdapter = OptionsAdapter(this, this)
        optionsView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        optionsView.adapter = optionsAdapter
    }

    /**
     * `nextTextButtonDisabled` and `dummyVideoPlayer` have no branch in `onClick`. Their taps
     * reach the `else` branch, which only clears `isClicked`, so they absorb taps without acting.
     */
    private fun initialiseListeners() {
        recordButtton.setOnClickListener(this)
        retryButton.setOnClickListener(this)
        yesButton.setOnClickListener(this)
        noButton.setOnClickListener(this)
        nextTextButton.setOnClickListener(this)
        nextTextButtonDisabled.setOnClickListener(this)
        dashboardButton.setOnClickListener(this)
        dummyVideoPlayer.setOnClickListener(this)
        keepLearningButton.setOnClickListener(this)
    }

    /**
     * A tap is dropped while a previous action holds the lock or an error is showing. Example: two
     * quick taps on `nextTextButton`: the first sets `isClicked` and calls `nextClicked`, which
     * hides the button; the second is ignored. Retry, yes and no clear the lock themselves.
     * Record, next and the dashboard buttons keep it set until a later callback releases it.
     */
    override fun onClick(v: View?) {
        if (!isClicked && !disableViews) {
            isClicked = true
            when (v?.id) {
                R.id.recordButtton -> recordButtton.startRecording()
                R.id.retryButton -> retryCurrentStep()
                R.id.yesButton -> proceedNextStep()
                R.id.noButton -> rejectCurrentStep()
                R.id.nextTextButton -> nextClicked()
                R.id.dashboardButton -> {
                    goToDashboard(false)
                }
                R.id.keepLearningButton -> {
                    goToDashboard(true)
                }
                else -> isClicked = false
            }
        }

    }

    /**
     * Logs the completion event, remembers whether the in-app purchase screen should open, then
     * follows the same path as the next button.
     */
    private fun goToDashboard(shouldOpenIap: Boolean) {
        Swrve.event("digital_onboarding.complete")
        openIap = shouldOpenIap
        nextClicked()
    }

    /**
     * Opens the dashboard using the flag stored by `goToDashboard`.
     */
    override fun navigateToDashboard() {
        OnboardingFlow.openDashboard(this,openIap)
    }

    /**
     * Locks clicks while the test sound plays; `onPlayerCompleted` releases the lock when the
     * player reports the end of playback.
     */
    override fun mediaButtonClicked() {
        isClicked = true
        customMediaPlayer.playAudioInRawFolder(
            this,
            R.raw.speaker_test, this
        )

    }


    /**
     * Handles the "yes" answer. `audioSetup` is read after `nextClicked`, so the branch uses
     * whatever state the view model holds after that call. `STEP_02` opens the record test. Any
     * other state shows the completed summary, marks all three icons and shows the next button.
     */
    private fun proceedNextStep() {
        onboardingViewModel.nextClicked(this)
        listen.setImageDrawable(resources.getDrawable(R.drawable.ic_completed_enabled))
        if (onboardingViewModel.audioSetup == OnboardingViewModel.AUDIO_STEP.STEP_02) {
            listeningDefault.visibility = View.GONE
            recordingDefault.visibility = View.VISIBLE
            record.setImageDrawable(resources.getDrawable(R.drawable.ic_microphone_enabled))
            recordButtton.visibility = View.VISIBLE
            message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            record.setImageDrawable(resources.getDrawable(R.drawable.ic_completed_enabled))
            completed.setImageDrawable(resources.getDrawable(R.drawable.ic_completed_enabled))
            message.text = Html.fromHtml(getPlayerData?.audioData?.audioAndMicrophone)
            message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            listeningDefault.visibility = View.GONE
            recordingDefault.visibility = View.GONE
            setUpDataListening.visibility = View.GONE
            setUpDataRecording.visibility = View.GONE
            recordButtton.visibility = View.GONE
            nextTextButton.visibility = View.VISIBLE
        }

        // `setPadding` takes pixels; every audio handler applies the same 96 px side padding to
        // `message`.
        message.setPadding(96, 0, 96, 0)
        yesNoFooter.visibility = View.GONE
        isClicked = false

    }

    /**
     * Handles the "no" answer by showing the troubleshooting list for the current test. `STEP_01`
     * shows the listening list; any other state shows the recording list. The retry button
     * appears, and the not-heard icon is drawn to the left of the message.
     */
    private fun rejectCurrentStep() {

        if (onboardingViewModel.audioSetup == OnboardingViewModel.AUDIO_STEP.STEP_01) {
            listeningDefault.visibility = View.GONE
            recordingDefault.visibility = View.GONE
            setUpDataListening.visibility = View.VISIBLE
            setUpDataRecording.visibility = View.GONE
        } else {
            listeningDefault.visibility = View.GONE
            recordingDefault.visibility = View.GONE
            setUpDataListening.visibility = View.GONE
            setUpDataRecording.visibility = View.VISIBLE
        }


        yesNoFooter.visibility = View.GONE
        retryButton.visibility = View.VISIBLE
        message.text = Html.fromHtml(getPlayerData?.audioData?.didNotHear)
        message.setPadding(96, 0, 96, 0)
        message.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(
                R.drawable.ic_not_hear
            ), null, null, null
        )
        isClicked = false
    }

    /**
     * Restores the current test without changing `audioSetup`. `STEP_01` shows the speaker button
     * again; any other state shows the record button and its prompt. The troubleshooting lists and
     * the icon set by `rejectCurrentStep` are then cleared.
     */
    private fun retryCurrentStep() {
        retryButton.visibility = View.GONE
        if (onboardingViewModel.audioSetup == OnboardingViewModel.AUDIO_STEP.STEP_01) {
            listeningDefault.visibility = View.VISIBLE
            recordingDefault.visibility = View.GONE
            mediaPlayerButton.visibility = View.VISIBLE
            message.text = Html.fromHtml(getPlayerData?.audioData?.listenSetupDesc)
        } else {
            listeningDefault.visibility = View.GONE
            recordingDefault.visibility = View.VISIBLE
            recordButtton.visibility = View.VISIBLE
            // Builds the prompt text, a line break, and the say-hello text in bold.
            message.text = Html.fromHtml(
                "${getPlayerData?.audioData?.recordYourVoice}<br><b>${getPlayerData?.audioData?.sayHello}</b>"
            )
        }

        setUpDataListening.visibility = View.GONE
        setUpDataRecording.visibility = View.GONE
        message.setPadding(96, 0, 96, 0)
        message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        isClicked = false

    }

    /**
     * Shows the progress overlay and hides both next buttons before asking the view model to
     * advance. `isClicked` stays set, so no other tap is accepted until a callback such as
     * `hideLoading` or `validateAndShowAudioSetup` clears it.
     */
    private fun nextClicked() {
        progressContainerOb.visibility = View.VISIBLE
        nextTextButtonDisabled.visibility = View.GONE
        nextTextButton.visibility = View.GONE
        onboardingViewModel.nextClicked(this)

    }

    /**
     * Registers this activity with the view model, the video view, the speaker button, the media
     * player and the record button, so that all their events come back here.
     */
    private fun initialiseCallbacks() {
        onboardingViewModel.setViewCallbacks(this)
        customVideoPlayer.setCallback(this)
        mediaPlayerButton.setCallback(this)
        customMediaPlayer.setPlayerListener(this)
        recordButtton.setRecordListener(this)
    }


    override fun loadSpinnerData() {
        setSpinnerView()
    }

    /**
     * Loading also takes the click lock, so taps made during a fetch are ignored.
     */
    override fun showLoading() {
        isClicked = true
        progressContainerOb.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        isClicked = false
        progressContainerOb.visibility = View.GONE
    }

    /**
     * Shows the checkpoint screen. Each `set...Enabled` helper first calls the helper for the
     * previous checkpoint, so one call marks every earlier checkpoint too. Example: `step_15`
     * calls `setPracticeEnabled`, then `setPronounceEnabled`, `setListenVisible` and
     * `setMethodVisible`, which marks four checkpoints. `step_23` also marks the course-structure
     * entry. Any other step marks none but still shows the labels and title.
     */
    override fun showCheckPointProgress() {
        setCheckPointNames()
        when (OnboardingFlow.currentStep) {
            "step_12" -> {
                setPronounceEnabled()
            }
            "step_15" -> {
                setPracticeEnabled()
            }
            "step_18" -> {
                setSpeakEnabled()
            }
            "step_21" -> {
                setConfirmEnabled()
            }
            "step_23" -> {
                setConfirmEnabled()
                courseStructureImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_course_structure_enabled))
                courseCompleted.visibility = View.VISIBLE
                courseStructureTextView.setTextColor(Color.parseColor("#003359"))
            }
            "step_5" -> {
                setMethodVisible()
            }
            "step_9" -> {
                setListenVisible()
            }
        }
        checkpointMessage.text = onboardingViewModel.cPTitle
        suggestionText.visibility = View.GONE
        customVideoPlayer.visibility = View.GONE
        progressContainerOb.visibility = View.GONE
        rootConceptCheckContainer.visibility = View.GONE
        titleHeader.visibility = View.VISIBLE
        checkpointRootContainer.visibility = View.VISIBLE
        nextTextButton.visibility = View.VISIBLE
    }

    /**
     * All seven labels are filled on each call, whatever the current step, using the step keys
     * that `showCheckPointProgress` maps to checkpoints.
     */
    private fun setCheckPointNames() {
        methodTextView.text = onboardingViewModel.getCheckpointNames("step_5")
        listenTextView.text = onboardingViewModel.getCheckpointNames("step_9")
        pronounceTextView.text = onboardingViewModel.getCheckpointNames("step_12")
        practiceTextView.text = onboardingViewModel.getCheckpointNames("step_15")
        speakTextView.text = onboardingViewModel.getCheckpointNames("step_18")
        confirmTextView.text = onboardingViewModel.getCheckpointNames("step_21")
        courseStructureTextView.text =
            onboardingViewModel.getCheckpointNames("step_23")
    }

    /**
     * Link in the cumulative chain: confirm includes speak, practice, pronounce, listen and
     * method.
     */
    private fun setConfirmEnabled() {
        setSpeakEnabled()
        confirmImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_confirm_enabled))
        confirmCompleted.visibility = View.VISIBLE
        confirmTextView.setTextColor(Color.parseColor("#003359"))
    }

    private fun setSpeakEnabled() {
        setPracticeEnabled()
        speakImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_speak_enabled))
        speakCompleted.visibility = View.VISIBLE
        speakTextView.setTextColor(Color.parseColor("#003359"))
    }

    private fun setPracticeEnabled() {
        setPronounceEnabled()
        practiceImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_practice_enabled))
        practiceCompleted.visibility = View.VISIBLE
        practiceTextView.setTextColor(Color.parseColor("#003359"))
    }

    private fun setPronounceEnabled() {
        setListenVisible()
        pronounceImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_pronounce_enabled))
        pronounceCompleted.visibility = View.VISIBLE
        pronounceTextView.setTextColor(Color.parseColor("#003359"))
    }

    private fun setListenVisible() {
        setMethodVisible()
        listenImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_listen_enabled))
        listenCompleted.visibility = View.VISIBLE
        listenTextView.setTextColor(Color.parseColor("#003359"))
    }

    /**
     * Base of the chain; it calls no other helper.
     */
    private fun setMethodVisible() {
        methodImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_method_enabled))
        methodCompleted.visibility = View.VISIBLE
        methodTextView.setTextColor(Color.parseColor("#003359"))
    }

    /**
     * Shows the disabled next button until `answerRevealed` brings the enabled one back. The
     * question shown is the entry of `queAns` at the adapter's current `queIndex`. The question
     * and adapter refresh are skipped when the player data or its options are null, or when the
     * adapter has not been built yet.
     */
    override fun showConceptCheck() {
        titleHeader.visibility = View.VISIBLE
        customVideoPlayer.visibility = View.GONE
        suggestionText.visibility = View.GONE
        progressContainerOb.visibility = View.GONE
        rootConceptCheckContainer.visibility = View.VISIBLE
        nextTextButton.visibility = View.GONE
        nextTextButtonDisabled.visibility = View.VISIBLE
        getPlayerData?.let {
            if (it.options != null) {
                if (this::optionsAdapter.isInitialized) {
                    question.text = it.options.queAns[optionsAdapter.queIndex]?.queTitle
                    optionsAdapter.invalidateItems(
                        it.options,
                        onboardingViewModel.cLocalizedContents
                    )
                    optionsAdapter.notifyDataSetChanged()
                }

            }
        }

    }

    override fun showCongratulations() {
    }

    /**
     * Only moves the adapter's index; the question text changes on the next `showConceptCheck`
     * call.
     */
    override fun moveToNextQue() {
        if (this::optionsAdapter.isInitialized) {
            optionsAdapter.updateIndex()

        }
    }

    /**
     * Releases the click lock and shows the feedback with the enabled next button, so the user can
     * continue after answering.
     */
    override fun answerRevealed(feedback: String) {
        isClicked = false
        suggestionText.text = feedback
        suggestionText.visibility = View.VISIBLE
        nextTextButton.visibility = View.VISIBLE

    }

    /**
     * Advances through the view model with its second argument set to true.
     */
    override fun ccFlowCompleted() {
        onboardingViewModel.nextClicked(this, true)
    }

    override fun showFinalPage() {
    }

    override fun openEnglishAnyTime() {
        OnboardingFlow.openEnglishAnytime(this)
    }

    /**
     * Sets up the layout for the step just loaded. After the `when`, every step gets the title and
     * a rebuilt video view. Steps not listed fall back to `defaultVisibility`. Steps 5, 9, 12, 15,
     * 18 and 21 hide the video and audio setup and only set the next labels.
     */
    override fun dataLoaded() {
        when (OnboardingFlow.currentStep) {
            "step_0", "step_1", "step_3", "step_6", "step_7" -> {
                nextTextButton.text = onboardingViewModel.cLocalizedContents.next
                nextTextButtonDisabled.text = onboardingViewModel.cLocalizedContents.next
                defaultVisibility()
            }
            "step_2" -> {
                defaultVisibility()
                nextTextButton.text = onboardingViewModel.cLocalizedContents.start
                nextTextButtonDisabled.text = onboardingViewModel.cLocalizedContents.start
            }
            "step_5",
            "step_9",
            "step_12",
            "step_15",
            "step_18",
            "step_21" -> {
                titleHeader.visibility = View.VISIBLE
                customVideoPlayer.visibility = View.GONE
                audioSetup.visibility = View.GONE
                nextTextButton.text = onboardingViewModel.cLocalizedContents.next
                nextTextButtonDisabled.text = onboardingViewModel.cLocalizedContents.next
            }
            "step_4",
            "step_8",
            "step_11",
            "step_14",
            "step_17",
            "step_20" -> {
                defaultVisibility()
                titleHeader.visibility = View.VISIBLE
                customVideoPlayer.visibility = View.GONE
                audioSetup.visibility = View.GONE
                nextTextButton.text = onboardingViewModel.cLocalizedContents.next
                nextTextButtonDisabled.text = onboardingViewModel.cLocalizedContents.next
            }
            "step_22" -> {
                defaultVisibility()
                checkpointRootContainer.visibility = View.GONE
                dashboardLearningFooter.visibility = View.GONE
                customVideoPlayer.visibility = View.VISIBLE
                nextTextButton.text = onboardingViewModel.cLocalizedContents.next
                nextTextButtonDisabled.text = onboardingViewModel.cLocalizedContents.next
                checkVideoMessage()
            }

            "step_23" -> {
                nextTextButton.visibility = View.GONE
                videoMessage.visibility = View.GONE
                // Keeps the dashboard footer visible if `playCompleted` already showed it;
                // otherwise makes sure it is fully gone rather than invisible.
                if (dashboardLearningFooter.visibility != View.VISIBLE) {
                    dashboardLearningFooter.visibility = View.GONE
                }
                customVideoPlayer.visibility = View.VISIBLE
                dashboardButton.text = onboardingViewModel.cLocalizedContents.goToDashboard
                keepLearningButton.text = onboardingViewModel.cLocalizedContents.keepLearning

            }

            "step_1_iap" -> {
                titleHeader.visibility = View.INVISIBLE
                customVideoPlayer.visibility = View.GONE
                nextTextButtonDisabled.visibility = View.GONE
                audioSetup.visibility = View.VISIBLE
                // On first entry, `audioSetup` is null. The microphone permission is requested and
                // the view model is asked to start the setup. The following `!!` requires
                // `audioSetup` to be non-null by then.
                if (onboardingViewModel.audioSetup == null) {
                    askPermission()
                    onboardingViewModel.triggerAudioSetup()
                }
                validateAndShowAudioSetup(onboardingViewModel.audioSetup!!)
                progressContainerOb.visibility = View.GONE
            }
            else -> {
                defaultVisibility()
            }
        }
        titleHeader.text = getPlayerData?.title
        setVideoCustomView()



    }

    /**
     * The video and the disabled next button are shown. The enabled next button appears only when
     * `playCompleted` reports that the video finished.
     */
    private fun defaultVisibility() {
        titleHeader.visibility = View.VISIBLE
        customVideoPlayer.visibility = View.VISIBLE
        nextTextButtonDisabled.visibility = View.VISIBLE
        audioSetup.visibility = View.GONE
        checkpointRootContainer.visibility = View.GONE
        nextTextButton.text = onboardingViewModel.cLocalizedContents.next
        nextTextButtonDisabled.text = onboardingViewModel.cLocalizedContents.next
    }


    /**
     * Shows the optional message under the video, or removes it when the player data has none.
     */
    private fun checkVideoMessage() {
        if (getPlayerData?.videoMessage != null) {
            videoMessage.text = getPlayerData?.videoMessage
            videoMessage.visibility = View.VISIBLE
        } else {
            videoMessage.visibility = View.GONE
        }
    }

    /**
     * Requests the permission only when it is missing; the answer arrives in
     * `onRequestPermissionsResult`.
     */
    private fun askPermission() {
        if (!HelperFunctions.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, allPermissions)
        }
    }

    /**
     * Does nothing when there is no player data. The initial selection is applied without
     * animation before the listener is attached. `getOrNull` keeps the content description null
     * instead of throwing when the list is empty.
     */
    private fun setSpinnerView() {
        if (getPlayerData != null) {
            languageSpinner.visibility = View.VISIBLE
            val spAdapter = ArrayAdapter<String>(
                this,
                R.layout.language_spinner_item,
                getPlayerData!!.allLanguages
            )
            spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            languageSpinner.adapter = spAdapter
            languageSpinner.setSelection(initialSelectedPosition(), false)
            languageSpinner.contentDescription =
                getPlayerData!!.allLanguages.getOrNull(initialSelectedPosition())
            languageSpinner.onItemSelectedListener = this
        }
    }

    // Prefers the user's choice, then the territory language (English if none), else index 4,
    // or 0 when the list is shorter than that
    private fun initialSelectedPosition(): Int {
        // Fallback index, returned when nothing matches and it lies within the list.
        var pos = 4
        // Example: no user choice, an empty territory language, and the list `[A, B, English]`
        // returns 2. The list `[A, B, C]` finds no match, and 4 is not below 3, so it returns 0.
        // An empty list skips the loop and also returns 0.
        val totalSize = getPlayerData!!.allLanguages.size
        if (totalSize > 0)
            for (i in 0 until totalSize) {
                // A stored user choice takes full precedence: when it is set, the territory
                // language is never compared.
                if (OnboardingFlow.uSelectedLanguage.isNotEmpty()) {
                    if (getPlayerData!!.allLanguages[i] == OnboardingFlow.uSelectedLanguage) {
                        return i
                    }
                } else {
                    if (OnboardingFlow.dTerritoryLanguage.isEmpty()) {
                        if (getPlayerData!!.allLanguages[i] == "English") {
                            return i
                        }
                    }
                    if (getPlayerData!!.allLanguages[i] == OnboardingFlow.dTerritoryLanguage) {
                        return i
                    }
                }
            }

        return if (pos < totalSize) pos else 0
    }

    /**
     * Applies the selection again with animation, updates the accessibility text, and passes the
     * index to the view model. `!!` requires that player data exists.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, sPos: Int, id: Long) {
        Log.d(TAG, "item selected")
        languageSpinner.setSelection(sPos, true)
        languageSpinner.contentDescription = getPlayerData!!.allLanguages[sPos]
        onboardingViewModel.languageSelected(sPos)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        Log.d(TAG, "nothing selected")
    }

    /**
     * The video finished, so the lock is released and the disabled button is hidden. `step_23`
     * shows the dashboard footer and the optional message; every other step shows the enabled next
     * button.
     */
    override fun playCompleted() {
        isClicked = false
        nextTextButtonDisabled.visibility = View.GONE
        when (OnboardingFlow.currentStep) {
            "step_23" -> {
                dashboardLearningFooter.visibility = View.VISIBLE
                checkVideoMessage()
            }
            else -> nextTextButton.visibility = View.VISIBLE
        }
    }

    /**
     * Blocks taps and the spinner. Over a visible video, a dummy view is shown that catches taps.
     * The snackbar action unblocks the screen. If a next action was pending, shown by `isClicked`,
     * it is repeated; otherwise data is fetched again with a lambda that re-enters
     * `internetError`, so the snackbar can come back.
     */
    override fun internetError() {
        disableViews = true
        languageSpinner.isEnabled = false
        if (customVideoPlayer.visibility == View.VISIBLE) {
            dummyVideoPlayer.visibility = View.VISIBLE
        }
        val showInternetErrorSnackBar =
            CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) {
                disableViews = false
                languageSpinner.isEnabled = true
                dummyVideoPlayer.visibility = View.GONE
                if (isClicked) {
                    nextClicked()
                } else {
                    onboardingViewModel.fetchData {
                        internetError()
                    }
                }

            }
        showInternetErrorSnackBar.show()
    }

    /**
     * Same flow as `internetError`, but it shows the API snackbar type and re-enters `syncError`.
     */
    override fun syncError() {
        disableViews = true
        languageSpinner.isEnabled = false
        if (customVideoPlayer.visibility == View.VISIBLE) {
            dummyVideoPlayer.visibility = View.VISIBLE
        }
        val showInternetErrorSnackBar =
            CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) {
                disableViews = false
                languageSpinner.isEnabled = true
                dummyVideoPlayer.visibility = View.GONE
                if (isClicked) {
                    nextClicked()
                } else {
                    onboardingViewModel.fetchData {
                        syncError()
                    }
                }
            }
        showInternetErrorSnackBar.show()
    }


    /**
     * Stops whatever `CurrentlyPlaying` holds before configuring and loading the video for the new
     * step, so two media never play at once.
     */
    private fun setVideoCustomView() {
        if (CurrentlyPlaying.playingInstant != null) {
            CurrentlyPlaying.stopPlaying()
        }
        customVideoPlayer.setFontSize(18f)
        customVideoPlayer.setRetryCount(Int.MIN_VALUE)
        customVideoPlayer.setCompletionNeed(true)
        customVideoPlayer.setData(
            "[media]0[/media]",
            getPlayerData?.customMediaViewData,
            "video"
        )
        customVideoPlayer.updateMediaLoaded()

        loadData()
    }


    /**
     * The success lambda does nothing. The second and third lambdas show internet-type and
     * API-type snackbars, and each snackbar's action calls `loadData` again, so the user can retry
     * until loading succeeds.
     */
    internal fun loadData() {
        customVideoPlayer.loadContent(
            { },
            {
                val snackbar = CustomSnackbar.make(
                    rootLayout,
                    CustomSnackbar.Type.INTERNET
                ) {
                    loadData()
                }
                snackbar.show()
            },
            {
                val snackbar = CustomSnackbar.make(
                    rootLayout,
                    CustomSnackbar.Type.API
                ) {
                    loadData()
                }
                snackbar.show()
            }
        )
    }


    /**
     * All media and recording are paused before `super.onPause`.
     */
    override fun onPause() {
        customMediaPlayer.onPause()
        recordButtton?.onPause()
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    /**
     * While the audio setup is in `STARTED` and the permission is still missing, it returns early,
     * so the record button and media players are not resumed. Once the permission is granted, the
     * permission screen is hidden and resuming continues.
     */
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "OB resume")
        if (onboardingViewModel.audioSetup == OnboardingViewModel.AUDIO_STEP.STARTED) {
            if (!HelperFunctions.hasPermissions(this, permissions)) {
                return
            } else if (HelperFunctions.hasPermissions(this, permissions)) {
                permissionScreenOb.visibility = View.GONE
            }
        }
        recordButtton?.onResume()
        customMediaPlayer.onResume()
        CurrentlyPlaying.onResume()

    }

    /**
     * Releases the player and `CurrentlyPlaying`. The download task is shut down only when the
     * view model was assigned.
     */
    override fun onDestroy() {
        Log.i(TAG, "OB destroyed")
        customMediaPlayer.releasePlayer()
        CurrentlyPlaying.onDestroy()
        if(this@OnboardingPlayerActivity::onboardingViewModel.isInitialized){
            onboardingViewModel.downloadTask.onDestroy("downloadJsonDestroyed")
        }
        super.onDestroy()

    }


    /**
     * Renders one audio-setup state. `STARTED` shows the intro with the next button. `STEP_01`
     * shows the speaker test. `STEP_02` shows the record test and colours the listen line.
     * `COMPLETED` colours both lines and shows the summary. Every state then sets the padding and
     * the yes/no labels, hides the progress overlay and releases the click lock. Step labels are
     * upper-cased with the device locale.
     */
    override fun validateAndShowAudioSetup(it: OnboardingViewModel.AUDIO_STEP) {
        when (it) {
            OnboardingViewModel.AUDIO_STEP.COMPLETED -> {
                aStep1.visibility = View.VISIBLE
                stepTitle.text =
                    Html.fromHtml(
                        "${getPlayerData?.audioData?.stepTwo?.toUpperCase(Locale.getDefault())}<br>${
                            getPlayerData?.audioData?.microphoneSetupTitle
                        }"
                    )
                message.text = Html.fromHtml(getPlayerData?.audioData?.audioAndMicrophone)

                listenLine.setBackgroundColor(Color.parseColor("#97c255"))
                recordLine.setBackgroundColor(Color.parseColor("#97c255"))

            }
            OnboardingViewModel.AUDIO_STEP.STEP_02 -> {
                aStep0.visibility = View.GONE
                aStep1.visibility = View.VISIBLE
                nextTextButton.visibility = View.GONE
                stepTitle.text =
                    Html.fromHtml(
                        "${getPlayerData?.audioData?.stepTwo?.toUpperCase(Locale.getDefault())}<br>${
                            getPlayerData?.audioData?.microphoneSetupTitle
                        }"
                    )
                message.text = Html.fromHtml(
                    "${getPlayerData?.audioData?.recordYourVoice}<br><b>${getPlayerData?.audioData?.sayHello}</b>"
                )
                content4.text = getPlayerData?.audioData?.headsetPlugged
                content5.text = getPlayerData?.audioData?.speakerNorMicrophone
                content6.text = getPlayerData?.audioData?.adjustBothVolume
                listenLine.setBackgroundColor(Color.parseColor("#97c255"))

            }
            OnboardingViewModel.AUDIO_STEP.STEP_01 -> {
                aStep0.visibility = View.GONE
                aStep1.visibility = View.VISIBLE
                nextTextButton.visibility = View.GONE
                stepTitle.text =
                    Html.fromHtml(
                        "${getPlayerData?.audioData?.stepOne?.toUpperCase(Locale.getDefault())}<br>${
                            getPlayerData?.audioData?.listenSetupTitle
                        }"
                    )
                message.text = Html.fromHtml(getPlayerData?.audioData?.listenSetupDesc)
                mediaPlayerButton.visibility = View.VISIBLE
                content1.text = getPlayerData?.audioData?.headsetPlugged
                content2.text = getPlayerData?.audioData?.speakerNotMute
                content3.text = getPlayerData?.audioData?.adjustVolume

            }
            OnboardingViewModel.AUDIO_STEP.STARTED -> {
                aStep0.visibility = View.VISIBLE
                nextTextButton.visibility = View.VISIBLE
                step0Title.text =
                    Html.fromHtml(getPlayerData?.audioData?.audioSetupTitle)
            }
        }
        message.setPadding(96, 0, 96, 0)
        yesButton.text = getPlayerData?.audioData?.yes
        noButton.text = getPlayerData?.audioData?.no
        progressContainerOb.visibility = View.GONE
        isClicked = false
    }


    /**
     * Clears the stored language choice so the next run starts from the territory default, then
     * finishes every activity in this task's affinity.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        OnboardingFlow.uSelectedLanguage = ""
        finishAffinity()
    }


    override fun onRecordStarted() {
        Log.i(TAG, "record started")
    }

    /**
     * The record test finished. The button is hidden and reset, and the user is asked whether they
     * heard the recording, using the same yes/no footer as the speaker test.
     */
    override fun onRecordCompleted(recordedAudioPath: String) {
        Log.i(TAG, "record completed")
        recordButtton.visibility = View.GONE
        recordButtton.resetButton()
        recordingDefault.visibility = View.GONE
        message.text = getPlayerData?.audioData?.hearRecording
        message.setPadding(96, 0, 96, 0)
        message.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_hear),
            null, null, null
        )
        showYesNoFooter()
        isClicked = false

    }

    override fun onRecordClicked() {
        Log.i(TAG, "record clicked")

    }

    /**
     * The test sound finished. The speaker button stops and is hidden, the heard question is
     * shown, the lock is released and the yes/no footer appears.
     */
    override fun onPlayerCompleted() {
        Log.i(TAG, "player completed")
        mediaPlayerButton.stopAnimation()
        mediaPlayerButton.visibility = View.GONE
        message.text = Html.fromHtml(getPlayerData?.audioData?.didHeard)
        message.setPadding(96, 0, 96, 0)
        listeningDefault.visibility = View.GONE
        message.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_hear),
            null, null, null
        )
        isClicked = false
        showYesNoFooter()
    }

    private fun showYesNoFooter() {
        yesNoFooter.visibility = View.VISIBLE
    }

    /**
     * Only this activity's request code is handled, and only the first grant result is read. A
     * denial shows the permission screen, which `onResume` hides once the permission has been
     * granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == allPermissions) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionScreenOb.visibility = View.VISIBLE
            }
        }
    }


}
