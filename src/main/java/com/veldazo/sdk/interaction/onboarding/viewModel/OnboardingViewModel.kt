/*
 * Drives the onboarding player. loadData picks a language, downloads that language's content and
 * shows the step the server last recorded. nextClicked moves forward, first through the
 * audio-setup stages or concept-check questions, then by reporting the next step number to the
 * host through OnboardingFlow. Step position is shared through OnboardingFlow, where
 * currentStepNumber is the server's 1-based number and currentStep the matching key in the
 * content's order. The attached player is both the Callback and, when it is a Context, the context
 * for downloads; loading waits until it is attached.
 */
package com.veldazo.sdk.interaction.onboarding.viewModel

import android.app.Activity
import android.content.Context
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.onboarding.OnboardingFlow
import com.veldazo.sdk.interaction.onboarding.base.BaseViewModel
import com.veldazo.sdk.interaction.onboarding.model.OnboardingModel
import com.veldazo.sdk.interaction.onboarding.model.data.LocalizedContents
import com.veldazo.sdk.utils.Constants
import com.veldazo.sdk.utils.HelperFunctions

/**
 * Loads the onboarding content in the student's language, keeps the current step, tells the
 * server about each step taken, and hands every step to the player by its kind.
 */
class OnboardingViewModel : BaseViewModel() {

    enum class AUDIO_STEP { STARTED, STEP_01, STEP_02, COMPLETED }

    interface Callback {
        fun loadSpinnerData()
        fun showLoading()
        fun hideLoading()
        fun showCheckPointProgress()
        fun showConceptCheck()
        fun showCongratulations()
        fun moveToNextQue()
        fun showFinalPage()
        fun openEnglishAnyTime()
        fun dataLoaded()
        fun navigateToDashboard()
        fun internetError()
        fun syncError()
        fun validateAndShowAudioSetup(step: AUDIO_STEP)
    }

    var dTerritoryName: String = ""
    var playerData: OnboardingModel.PlayerData? = null
        private set
    /**
     * Null until triggerAudioSetup runs; nextClicked then walks it from STARTED to COMPLETED.
     */
    var audioSetup: AUDIO_STEP? = null
    /**
     * An empty set of labels until content has been downloaded.
     */
    var cLocalizedContents: LocalizedContents = LocalizedContents()
        private set
    val downloadTask = DownloadTask()
    private var callback: Callback? = null
    private var content: OnboardingModel.Content? = null
    private var contentLanguage = ""
    private var isLoadPending = false

    val cPTitle: String?
        get() = content?.checkpointTitle

    fun getCheckpointNames(step: String): String? = content?.checkpoints?.get(step)

    /**
     * Downloads need a Context, so fetch does nothing while the callback is missing or is not a
     * Context.
     */
    private val context: Context?
        get() = callback as? Context

    private val languages
        get() = OnboardingFlow.contents?.languages ?: emptyList()

    fun setViewCallbacks(callback: Callback) {
        this.callback = callback
        // A loadData call made before the player attached is carried out now.
        if (isLoadPending) {
            isLoadPending = false
            fetch({ callback.internetError() }, { callback.syncError() })
        }
    }

    /** Finds the territory's language and loads the content; it starts as soon as the player is attached. */
    fun loadData() {
        // Empty when no language lists the territory, so language() falls through to its next
        // choice.
        OnboardingFlow.dTerritoryLanguage =
            languages.firstOrNull { it.territories?.contains(dTerritoryName) == true }?.name ?: ""
        if (callback == null) isLoadPending = true
        else fetch({ callback?.internetError() }, { callback?.syncError() })
    }

    fun fetchData(onError: () -> Unit) {
        // The same handler receives both internet and sync errors.
        fetch(onError, onError)
    }

    /** The user's choice, else the territory language, else English, else the first one offered. */
    private fun language() = languages.firstOrNull { it.name == OnboardingFlow.uSelectedLanguage }
        ?: languages.firstOrNull { it.name == OnboardingFlow.dTerritoryLanguage }
        ?: languages.firstOrNull { it.name == Constants.ENGLISH }
        ?: languages.firstOrNull()

    private fun fetch(internetError: () -> Unit, syncError: () -> Unit) {
        val context = context ?: return
        // With no languages offered, the load fails as a sync error.
        val language = language() ?: return syncError()
        callback?.showLoading()
        downloadTask.downloadJsonUrl(context, language.url, { json ->
            content = HelperFunctions.gson.fromJson(json.toString(), OnboardingModel.Content::class.java)
            // Remembered so that choosing the same language again does not reload.
            contentLanguage = language.name
            cLocalizedContents = content?.localizedContents ?: LocalizedContents()
            // initializeModel must run before showStep, which reads the step key it sets.
            initializeModel()
            callback?.hideLoading()
            callback?.loadSpinnerData()
            showStep()
        }, internetError, syncError)
    }

    /** Builds what the player shows for the server's current step. */
    fun initializeModel() {
        val order = content?.order ?: return
        // The server's 1-based number is turned into an index into order and held in range: 0 (not
        // started) gives the first step, and a number past the end gives the last.
        val index = (OnboardingFlow.currentStepNumber - 1).coerceIn(0, order.size - 1)
        OnboardingFlow.currentStep = order[index]
        val step = content?.steps?.get(OnboardingFlow.currentStep)
        // allLanguages keeps the offered order, so a spinner position maps straight onto languages
        // in languageSelected.
        playerData = OnboardingModel.PlayerData(
            step?.title,
            step?.videoMessage,
            step?.media,
            languages.map { it.name },
            step?.options,
            content?.audioData
        )
    }

    private fun showStep() {
        callback?.dataLoaded()
        // Steps of any other type, such as video steps, get only dataLoaded.
        when (content?.steps?.get(OnboardingFlow.currentStep)?.type) {
            Constants.CHECKPOINT_PROGRESS -> callback?.showCheckPointProgress()
            Constants.CONCEPT_CHECK -> callback?.showConceptCheck()
            Constants.FINAL_STEP -> callback?.showFinalPage()
            Constants.IAP -> callback?.openEnglishAnyTime()
            Constants.CONGRATUALATIONS -> callback?.showCongratulations()
        }
    }

    fun languageSelected(position: Int) {
        val language = languages.getOrNull(position) ?: return
        // Reselecting the language already loaded is ignored.
        if (language.name == contentLanguage) return
        // Stored first so that language() picks it for the fetch.
        OnboardingFlow.uSelectedLanguage = language.name
        fetchData { callback?.internetError() }
    }

    fun triggerAudioSetup() {
        audioSetup = AUDIO_STEP.STARTED
    }

    /**
     * Next: inside the audio setup it moves to the setup's next stage, inside a concept check to
     * the next question; otherwise the step is stored on the server and the next one is shown.
     * After the last step onboarding is completed and the student goes to the dashboard.
     */
    fun nextClicked(activity: Activity, isConceptCheckDone: Boolean = false) {
        val type = content?.steps?.get(OnboardingFlow.currentStep)?.type
        val setup = audioSetup
        // On the audio-setup step, each Next advances the setup one stage, for example STARTED to
        // STEP_01. Once the setup reaches COMPLETED, Next moves on as it does for other steps.
        if (OnboardingFlow.currentStep == AUDIO_SETUP_STEP && setup != null && setup != AUDIO_STEP.COMPLETED) {
            val next = AUDIO_STEP.values()[setup.ordinal + 1]
            audioSetup = next
            callback?.validateAndShowAudioSetup(next)
            return
        }
        // A concept check keeps moving through its questions until the caller reports it done.
        if (type == Constants.CONCEPT_CHECK && !isConceptCheckDone) {
            callback?.moveToNextQue()
            return
        }
        val order = content?.order ?: return
        // indexOf gives the 0-based index of the current step, so adding 2 yields the next step's
        // server number: index 3 (step 4) gives 5. On the last step this is order.size + 1, which
        // marks onboarding completed.
        val nextStep = order.indexOf(OnboardingFlow.currentStep) + 2
        val completed = nextStep > order.size
        callback?.showLoading()
        OnboardingFlow.callback?.updateStep(activity, nextStep, completed, {
            // On completion, loading is not hidden, since the player leaves for the dashboard.
            if (completed) {
                callback?.navigateToDashboard()
            } else {
                // The new number must be set before initializeModel, which derives currentStep
                // from it.
                OnboardingFlow.currentStepNumber = nextStep
                initializeModel()
                callback?.hideLoading()
                showStep()
            }
        }, { callback?.internetError() }, { callback?.syncError() })
    }

    companion object {
        /**
         * The step key on which Next walks through the audio-setup stages.
         */
        const val AUDIO_SETUP_STEP = "step_1_iap"
    }
}
