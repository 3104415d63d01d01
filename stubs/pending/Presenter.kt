// Build bridge, not part of the app: stands in for com.veldazo.sdk.Presenter (src/main/java/com/veldazo/sdk/Presenter.kt)
// only until the interaction screens that Presenter names are in the build; it then leaves the build and the
// real Presenter enters. It opens nothing but the onboarding player (as Presenter.openOnboarding does).
package com.veldazo.sdk

import android.content.Context
import android.content.Intent
import com.veldazo.sdk.interaction.onboarding.view.OnboardingPlayerActivity
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONObject

object Presenter {
    fun openInteraction(context: Context, jsonObject: JSONObject, config: ConfigurationJson) {}

    fun openInteractionUrl(context: Context, actualUrl: String, config: ConfigurationJson, completion: () -> Unit,
                           internetError: () -> Unit, syncError: () -> Unit) {}

    fun openOnboarding(context: Context, territoryName: String) {
        context.startActivity(Intent(context, OnboardingPlayerActivity::class.java).putExtra("territoryName", territoryName))
    }
}
