package com.veldazo.ls.lib.onboarding

import com.veldazo.sdk.interaction.onboarding.model.data.OnboardingContents
import org.json.JSONObject

/** The student's onboarding step and the onboarding contents, as the server last sent them. */
object OnboardingIntegration {
    private var currentStep: JSONObject? = null
    var onboardingContents: OnboardingContents? = null
        private set

    fun updateOnboardingCurrentStep(step: JSONObject) {
        currentStep = step
    }

    fun getOnboardingCurrentStep(): JSONObject? = currentStep

    fun updateOnboardingContent(contents: OnboardingContents) {
        onboardingContents = contents
    }
}
