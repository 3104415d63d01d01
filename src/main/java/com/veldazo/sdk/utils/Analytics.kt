package com.veldazo.sdk.utils

import android.app.Activity
import android.util.Log

/**
 * Screen views and events of the activity player for the analytics service (not part of this
 * build: the events are written to the log).
 */
object Analytics {
    private const val TAG = "Analytics"

    fun sendScreenViews(activity: Activity, screen: String, className: String) {
        Log.i(TAG, "screen_view $screen ($className)")
    }

    fun sendFireBaseEvent(activity: Activity, event: String, className: String) {
        Log.i(TAG, "event $event ($className)")
    }
}
