package com.veldazo.sdk.interaction.onboarding.view

/** Re-initializes the onboarding model after a sync error. */
internal class InitializeModelOnSyncError(
    private val activity: OnboardingPlayerActivity
) : () -> Unit {

    /**
     * The view model is read at call time, not captured at construction.
     */
    override fun invoke() {
        initializeModel()
    }

    private fun initializeModel() {
        activity.onboardingViewModel.initializeModel()
    }
}
