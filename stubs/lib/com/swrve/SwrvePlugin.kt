// Stand-in for the Swrve Cordova plugin's SwrvePlugin (push/analytics SDK, not served by the registry):
// createInstance starts the in-memory SwrveSDK stand-in with the app's id, key and config.
package com.swrve

import android.app.Application
import com.swrve.sdk.SwrveSDK
import com.swrve.sdk.config.SwrveConfig

object SwrvePlugin {
    @JvmStatic
    fun createInstance(application: Application, appId: Int, apiKey: String, config: SwrveConfig) {
        SwrveSDK.createInstance(application, appId, apiKey, config)
    }
}
