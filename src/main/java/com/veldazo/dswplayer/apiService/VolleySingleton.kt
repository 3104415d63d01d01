/*
 * Keeps one lazily built Volley queue for the process, reached through getInstance; requests added
 * with a tag can later be cancelled together by that tag.
 */
package com.veldazo.dswplayer.apiService

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.veldazo.dswplayer.application.Session

/** The request queue of the lesson player's downloads. */
class VolleySingleton private constructor() {

    /**
     * Built on first use, so Session.mInstance must exist by then, as DSWPlayer.openDSWPlayer
     * ensures; the application context keeps the queue from holding a screen.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(Session.mInstance!!.context.applicationContext)
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        request.tag = tag
        requestQueue.add(request)
    }

    fun cancelPendingRequests(tag: String) {
        requestQueue.cancelAll(tag)
    }

    companion object {
        private var instance: VolleySingleton? = null

        /**
         * Synchronized, so two threads asking at once still share one instance.
         */
        @Synchronized
        fun getInstance(): VolleySingleton {
            return instance ?: VolleySingleton().also { instance = it }
        }
    }
}
