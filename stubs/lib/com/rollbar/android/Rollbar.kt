// Stand-in for Rollbar Android's com.rollbar.android.Rollbar (error-reporting service, not served by the
// registry): init keeps one instance per environment; each logged error is kept in memory and written to the log.
package com.rollbar.android

import android.content.Context
import android.util.Log

class Rollbar private constructor(val environment: String) {
    val logged: MutableList<String> = mutableListOf()

    fun log(error: Throwable) = log(error, error.toString())

    fun log(error: Throwable, description: String) {
        logged.add(description)
        Log.e("Rollbar", "[$environment] $description", error)
    }

    companion object {
        private var instance: Rollbar? = null

        @JvmStatic
        fun init(context: Context, accessToken: String, environment: String): Rollbar =
            Rollbar(environment).also { instance = it }

        @JvmStatic
        fun instance(): Rollbar? = instance
    }
}
