package com.veldazo.sdk.utils

import android.app.Activity
import com.veldazo.sdk.https.DownloadTask

/**
 * Downloads the media of an interaction ahead of use, one after another, into
 * <filesDir>/<subType>/. A failed file is skipped; the screen fetches it again when needed.
 */
class PrefetchFile(private val context: Activity, private val subType: String, private val urls: ArrayList<String>) {
    private val downloadTask = DownloadTask()
    private var index = 0
    private var stopped = false

    fun startPrefetch() {
        stopped = false
        next()
    }

    private fun next() {
        if (stopped || index >= urls.size) return
        downloadTask.download(context, subType, urls[index], object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) {
                index++
                next()
            }

            override fun internetDisconnected() {
                stopped = true
            }

            override fun downloadError() {
                index++
                next()
            }
        })
    }

    fun removePendingTask() {
        stopped = true
        downloadTask.onDestroy("prefetch stopped")
    }
}
