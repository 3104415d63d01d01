package com.veldazo.ls.lib.application

import android.content.Context
import android.os.Looper
import com.veldazo.ls.lib.R

/**
 * Holds the application context for the library and the stored preferences. Callers use both the
 * property and the getter form of preferences and isTablet.
 */
object Session {
    var context: Context? = null

    @get:JvmName("preferences")
    val preferences: Preferences
        get() = Preferences(context!!)

    fun getPreferences(): Preferences = preferences

    @get:JvmName("isTabletValue")
    val isTablet: Boolean
        get() = context!!.resources.getBoolean(R.bool.is_tablet)

    fun isTablet(): Boolean = isTablet

    val isAppChina: Boolean
        get() = preferences.isChinaApp

    val mainLooper: Looper
        get() = Looper.getMainLooper()
}
