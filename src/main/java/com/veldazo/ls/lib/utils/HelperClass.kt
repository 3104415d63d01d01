package com.veldazo.ls.lib.utils

import android.content.Context

object HelperClass {
    /** The text of an asset file, or null when it cannot be read. */
    fun loadJSONFromAsset(context: Context, fileName: String): String? = try {
        context.assets.open(fileName).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        null
    }
}
