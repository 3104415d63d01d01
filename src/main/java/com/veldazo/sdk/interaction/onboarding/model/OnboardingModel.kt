package com.veldazo.sdk.interaction.onboarding.model

import com.veldazo.sdk.interaction.onboarding.model.data.LocalizedContents
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/** The onboarding content of one language and what the player shows for one step. */
class OnboardingModel {

    /** Gson model of a language's onboarding content. */
    class Content(
        val localizedContents: LocalizedContents?,
        val checkpointTitle: String?,
        val checkpoints: Map<String, String>?,
        val audioData: AudioData?,
        /** The step keys in the order they are taken; the server's step number counts from 1 in it. */
        val order: List<String>,
        val steps: Map<String, Step>?
    )

    class Step(
        /** checkpointProgress, conceptCheck, finalStep, iap, congratulations, or a video step. */
        val type: String?,
        val title: String?,
        val videoMessage: String?,
        val media: ArrayList<CustomMediaViewData>?,
        val options: CCOptions?
    )

    class PlayerData(
        val title: String?,
        val videoMessage: String?,
        val customMediaViewData: ArrayList<CustomMediaViewData>?,
        val allLanguages: List<String>,
        val options: CCOptions?,
        val audioData: AudioData?
    )

    /** Concept-check questions, numbered from 1. */
    class CCOptions(val queAns: Map<Int, QueAns?>)

    class QueAns(val queTitle: String?, val options: List<Options>)

    class Options(val option: String?, val feedback: String, val isCorrect: Boolean?)

    class AudioData(
        val audioAndMicrophone: String?,
        val didNotHear: String?,
        val listenSetupDesc: String?,
        val recordYourVoice: String?,
        val sayHello: String?,
        val stepOne: String?,
        val stepTwo: String?,
        val listenSetupTitle: String?,
        val microphoneSetupTitle: String?,
        val headsetPlugged: String?,
        val speakerNotMute: String?,
        val adjustVolume: String?,
        val speakerNorMicrophone: String?,
        val adjustBothVolume: String?,
        val audioSetupTitle: String?,
        val yes: String?,
        val no: String?,
        val hearRecording: String?,
        val didHeard: String?
    )
}
