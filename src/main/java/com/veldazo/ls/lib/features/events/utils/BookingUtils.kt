package com.veldazo.ls.lib.features.events.utils

import android.util.Log
import com.veldazo.ls.lib.features.dashboard.fragments.ClassDetailsResponseItem
import java.util.Date

/**
 * Time rules of a booked class, all measured against the device clock:
 * join opens JOIN_OPENS_MINUTES before the start, the class counts as started from its start time,
 * and it is expired (late join closed) LATE_JOIN_MINUTES after the start.
 */
object BookingUtils {
    const val JOIN_OPENS_MINUTES = 10
    const val LATE_JOIN_MINUTES = 10
    private const val MINUTE = 60_000L

    /** True once the late-join window after the start has passed; a class without a date never expires. */
    fun isClassExpired(date: Date?, classId: String): Boolean {
        if (date == null) return false
        val expired = System.currentTimeMillis() >= date.time + LATE_JOIN_MINUTES * MINUTE
        if (expired) Log.i("BookingUtils", "class $classId expired")
        return expired
    }

    /** True from JOIN_OPENS_MINUTES before the start on. */
    fun isShowJoinButton(date: Date?): Boolean {
        if (date == null) return false
        return System.currentTimeMillis() >= date.time - JOIN_OPENS_MINUTES * MINUTE
    }

    /** True from the start time on. */
    fun isClassStarted(date: Date?): Boolean {
        if (date == null) return false
        return System.currentTimeMillis() >= date.time
    }

    /** "Online " for an online class, "" otherwise: the prefix of titles and messages. */
    fun getOnlineStatus(item: ClassDetailsResponseItem): String = if (item.isOnline) "Online " else ""
}
