package com.veldazo.sdk.interaction.onboarding.view

/** Re-initializes the onboarding model after an internet error. */
internal class InitializeModelOnInternetError(
    private val activity: OnboardingPlayerActivity
) : () -> Unit {

    /**
     * Passes as a plain callback; each call reinitializes, with no guard against repeats.
     */
    override fun invoke() {
        initializeModel()
    }

    private fun initializeModel() {
        activity.onboardingViewModel.initializeModel()
    }
}
