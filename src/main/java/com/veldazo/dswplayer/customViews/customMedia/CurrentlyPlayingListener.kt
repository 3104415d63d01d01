package com.veldazo.dswplayer.customViews.customMedia

/** A media view that can own the one playback slot of [CurrentlyPlaying]. */
interface CurrentlyPlayingListener {
    fun onResume()
    fun onPause()
    fun onDestroy()
    fun stopPlaying()
    fun calculatedSpeed()
    fun retryInternetApi()
}
