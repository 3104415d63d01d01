package com.veldazo.ls.lib.onboarding.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.onboarding.OnboardingIntegration
import com.veldazo.sdk.Presenter
import com.veldazo.sdk.interaction.onboarding.OnboardingFlow

/** Host of the onboarding player: hands it the host callbacks and the student's territory, then opens it. */
class OnboardingActivityLS : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OnboardingFlow.callback = OnboardingIntegration
        OnboardingIntegration.onboardingContents?.let { OnboardingFlow.contents = it }
        val territoryName = OnboardingIntegration.getOnboardingCurrentStep()?.optString("territoryName") ?: ""
        Presenter.openOnboarding(this, territoryName)
        finish()
    }
}
