package com.veldazo.ls.lib.swrve

import android.app.Application
import com.swrve.sdk.SwrveSDK
import com.veldazo.ls.lib.application.SharedContext

/** Ties the analytics service to the signed-in user once a session is known. */
object SwrveEventsIntegration {
    var application: Application? = null
        private set

    fun setInstance(application: Application) {
        this.application = application
        SwrveSDK.identify(SharedContext.userId)
    }
}
