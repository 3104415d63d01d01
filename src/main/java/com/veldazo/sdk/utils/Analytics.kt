package com.veldazo.sdk.utils

import android.app.Activity
import com.swrve.sdk.SwrveSDK

/** Screen views and events of the activity player, handed on to the analytics service. */
object Analytics {
    fun sendScreenViews(activity: Activity, screen: String, className: String) {
        SwrveSDK.event("screen_view", mapOf("screen_name" to screen, "screen_class" to className))
    }

    fun sendFireBaseEvent(activity: Activity, event: String, className: String) {
        SwrveSDK.event(event, mapOf("value" to className))
    }
}
