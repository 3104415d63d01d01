/*
 * Holds the Rollbar access token and reports exceptions to Rollbar.
 */
package com.veldazo.ls.lib.application

import com.rollbar.android.Rollbar

object RollbarConfig {
    const val ACCESS_TOKEN = "YOUR_ROLLBAR_ACCESS_TOKEN"

    fun log(e: Exception) {
        Rollbar.instance()?.log(e)
    }
}
