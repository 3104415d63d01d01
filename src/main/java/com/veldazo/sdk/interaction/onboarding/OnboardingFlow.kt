package com.veldazo.sdk.interaction.onboarding

/** State of the onboarding player (first form; the onboarding area completes it). */
object OnboardingFlow {
    private var firstTime = false

    fun setOnboardingFirstTime(value: Boolean) {
        firstTime = value
    }

    fun isOnboardingFirstTime(): Boolean = firstTime
}
