package com.veldazo.dswplayer

import android.os.SystemClock

/**
 * Seconds spent on the current activity: the time counted while an interaction is shown plus
 * the duration restored from its saved result.
 */
object ActivityDuration {
    private var spentSeconds: Int = 0
    private var startedAt: Long = -1L

    @JvmField
    var previousActivityDuration: Int = 0

    @get:JvmName("durationValue")
    val duration: Int
        get() = previousActivityDuration + spentSeconds

    fun getDuration(): Int = duration

    /** Starts a new activity's count at [seconds]; the restored duration is cleared. */
    fun setDuration(seconds: Int) {
        spentSeconds = seconds
        previousActivityDuration = 0
        startedAt = -1L
    }

    fun setPreviousActivityDuration(seconds: Int) {
        previousActivityDuration = seconds
    }

    fun startInteractionTime() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun closeInteractionTime() {
        if (startedAt >= 0) {
            spentSeconds += ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()
            startedAt = -1L
        }
    }
}
