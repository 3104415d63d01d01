/*
 * Builds a new English-locale date format for each pattern requested.
 */
package com.veldazo.ls.lib.utils

import java.text.SimpleDateFormat
import java.util.Locale

object Constants {
    fun getDateParser(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
}
