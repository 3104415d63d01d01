package com.veldazo.sdk.interaction.onboarding

import android.app.Activity
import android.content.Context
import com.veldazo.sdk.interaction.onboarding.model.data.OnboardingContents

/**
 * Onboarding state shared by the host app and the onboarding player: the current step, the
 * contents, the chosen language, and the bridge to the host (step updates on the server, the
 * dashboard, English Anytime).
 */
object OnboardingFlow {
    /** Key of the step on screen, e.g. "step_0" … "step_23" or "step_1_iap". */
    var currentStep: String = ""
    /** Number of the student's current step as the server keeps it (1 = first step, 0 = not started). */
    var currentStepNumber: Int = 0
    var contents: OnboardingContents? = null
    var uSelectedLanguage: String = ""
    var dTerritoryLanguage: String = ""
    var callback: Callback? = null
    private var onboardingFirstTime = false

    interface Callback {
        fun updateStep(
            context: Context, step: Int, completed: Boolean,
            completion: () -> Unit, internetError: () -> Unit, syncError: () -> Unit
        )

        fun openDashboard(activity: Activity, openIap: Boolean)

        fun openEnglishAnytime(activity: Activity)
    }

    /** Set by the host when a student who has not finished onboarding starts it. */
    fun setOnboardingFirstTime(firstTime: Boolean) {
        onboardingFirstTime = firstTime
    }

    /** While onboarding runs, interactions opened from it offer no Close. */
    fun isInProgress(): Boolean = onboardingFirstTime

    fun openDashboard(activity: Activity, openIap: Boolean) {
        onboardingFirstTime = false
        callback?.openDashboard(activity, openIap)
    }

    fun openEnglishAnytime(activity: Activity) {
        callback?.openEnglishAnytime(activity)
    }
}
