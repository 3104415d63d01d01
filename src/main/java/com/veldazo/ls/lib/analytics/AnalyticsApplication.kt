package com.veldazo.ls.lib.analytics

import android.app.Activity
import android.content.Context
import com.swrve.sdk.SwrveSDK

/** Screen views and events of the library, handed on to the analytics service. */
object AnalyticsApplication {
    fun sendFireBaseScreen(activity: Activity, screenName: String, screenClass: String) {
        SwrveSDK.event("screen_view", mapOf("screen_name" to screenName, "screen_class" to screenClass))
    }

    fun sendFireBaseEvent(context: Context, eventName: String, value: String) {
        SwrveSDK.event(eventName, mapOf("value" to value))
    }
}
