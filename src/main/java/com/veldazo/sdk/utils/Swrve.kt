package com.veldazo.sdk.utils

import com.swrve.sdk.SwrveSDK

/** Hands the app's named events on to the marketing SDK. */
object Swrve {
    fun event(name: String) {
        SwrveSDK.event(name)
    }
}
