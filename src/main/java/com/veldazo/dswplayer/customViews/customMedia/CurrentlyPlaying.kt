package com.veldazo.dswplayer.customViews.customMedia

/** Only one audio or video plays at a time: the view that plays last owns this slot. */
object CurrentlyPlaying {
    var playingInstant: CurrentlyPlayingListener? = null

    fun stopPlaying() {
        playingInstant?.stopPlaying()
    }

    fun pausePlaying() {
        playingInstant?.onPause()
    }

    fun onResume() {
        playingInstant?.onResume()
    }

    fun onPause() {
        playingInstant?.onPause()
    }

    fun onDestroy() {
        playingInstant?.onDestroy()
        playingInstant = null
    }

    fun apiRetry() {
        playingInstant?.retryInternetApi()
    }
}
