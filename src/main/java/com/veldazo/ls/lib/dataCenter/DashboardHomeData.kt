package com.veldazo.ls.lib.dataCenter

import android.os.Handler
import android.os.Looper

/**
 * Timer of the dashboard home tab. While the home tab is shown it reloads the banner every
 * [REFRESH_MS] and drops the class message once its time is up; the time runs only between
 * onResume and onPause.
 */
object DashboardHomeData {

    private const val REFRESH_MS = 5 * 60 * 1000L

    /** How long a class message stays on the home tab after it was last extended. */
    private const val EVENTS_MS = 10 * 60 * 1000L

    private val handler = Handler(Looper.getMainLooper())

    private var eventsUntil = 0L

    private var reloadBanner: (() -> Unit)? = null

    private var expireEvents: (() -> Unit)? = null

    private val tick = object : Runnable {
        override fun run() {
            reloadBanner?.invoke()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    private val expire = Runnable {
        eventsUntil = 0L
        expireEvents?.invoke()
    }

    /** Forgets the timers, e.g. after a booking or a study session changed the home data. */
    fun reset() {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(expire)
        eventsUntil = 0L
    }

    /** Keeps the class message shown for another [EVENTS_MS]. */
    fun extendTime() {
        eventsUntil = System.currentTimeMillis() + EVENTS_MS
    }

    fun onPause() {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(expire)
        reloadBanner = null
        expireEvents = null
    }

    fun onResume(reloadBanner: () -> Unit, expireEvents: () -> Unit) {
        this.reloadBanner = reloadBanner
        this.expireEvents = expireEvents
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, REFRESH_MS)
        handler.removeCallbacks(expire)
        if (eventsUntil != 0L) {
            handler.postDelayed(expire, maxOf(0L, eventsUntil - System.currentTimeMillis()))
        }
    }
}
