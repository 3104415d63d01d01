// Stand-in for the Swrve SDK's SwrveSDK (analytics/push service, not served by the registry): keeps the
// instance settings, the user id, the user properties and the events in memory and logs them; nothing is sent.
package com.swrve.sdk

import android.app.Application
import android.util.Log
import com.swrve.sdk.config.SwrveConfig

object SwrveSDK {
    private const val TAG = "SwrveSDK"
    var application: Application? = null
        private set
    var config: SwrveConfig? = null
        private set
    var userId: String? = null
        private set
    val userProperties: MutableMap<String, String> = LinkedHashMap()
    val events: MutableList<String> = mutableListOf()

    fun createInstance(application: Application, appId: Int, apiKey: String, config: SwrveConfig) {
        this.application = application
        this.config = config
        Log.i(TAG, "instance for app $appId on stack ${config.selectedStack}")
    }

    @JvmStatic
    fun identify(userId: String?) {
        this.userId = userId
    }

    @JvmStatic
    fun userUpdate(attributes: Map<String, String>) {
        userProperties.putAll(attributes)
        Log.i(TAG, "user update $attributes")
    }

    @JvmStatic
    @JvmOverloads
    fun event(name: String, payload: Map<String, String> = emptyMap()) {
        events.add(if (payload.isEmpty()) name else "$name $payload")
        Log.i(TAG, "event $name $payload")
    }
}
