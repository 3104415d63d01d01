package com.veldazo.sdk.utils

/** Reports handled exceptions to the error service. */
object Rollbar {
    fun log(e: Throwable, message: String) {
        com.rollbar.android.Rollbar.instance()?.log(e, message)
    }
}
