package com.veldazo.dswplayer.application

import android.content.Context
import android.net.ConnectivityManager
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlaying

/**
 * The player's connection speed, which picks the video stream. The speed comes from the link
 * bandwidth the system reports for the active network (in Mbit/s).
 */
class Session(val context: Context) {

    fun calculateInternetSpeed() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val kbps = capabilities?.linkDownstreamBandwidthKbps ?: 0
        // An unknown bandwidth keeps the last value.
        if (kbps > 0) {
            speedRate = kbps / 1000.0
        }
        CurrentlyPlaying.playingInstant?.calculatedSpeed()
    }

    companion object {
        var mInstance: Session? = null
        var speedRate: Double = 1.024
    }
}
