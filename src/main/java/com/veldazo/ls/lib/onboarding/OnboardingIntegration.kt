package com.veldazo.ls.lib.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.interaction.onboarding.OnboardingFlow
import com.veldazo.sdk.interaction.onboarding.model.data.OnboardingContents
import org.json.JSONObject

/**
 * The student's onboarding step and the onboarding contents, as the server last sent them, and
 * the host side of the onboarding player: it stores each step taken on the server and opens the
 * dashboard (or, through it, English Anytime) when the player asks.
 */
object OnboardingIntegration : OnboardingFlow.Callback {
    private var currentStep: JSONObject? = null
    var onboardingContents: OnboardingContents? = null
        private set

    fun updateOnboardingCurrentStep(step: JSONObject) {
        currentStep = step
        OnboardingFlow.currentStepNumber = step.optInt("currentStep", 0)
    }

    fun getOnboardingCurrentStep(): JSONObject? = currentStep

    fun updateOnboardingContent(contents: OnboardingContents) {
        onboardingContents = contents
        OnboardingFlow.contents = contents
    }

    override fun updateStep(
        context: Context, step: Int, completed: Boolean,
        completion: () -> Unit, internetError: () -> Unit, syncError: () -> Unit
    ) {
        WebServices.updateOnBoardingStep(step, completed, {
            currentStep?.put("currentStep", step)
            currentStep?.put("completed", completed)
            completion()
        }, {
            if (it == CustomVolley.ErrorMsg.SyncError) syncError() else internetError()
        })
    }

    override fun openDashboard(activity: Activity, openIap: Boolean) {
        activity.startActivity(Intent(activity, DashboardActivity::class.java).putExtra("openIap", openIap))
        activity.finish()
    }

    /** The dashboard opens English Anytime itself when asked to (its home tab reads openIap). */
    override fun openEnglishAnytime(activity: Activity) {
        openDashboard(activity, true)
    }
}
