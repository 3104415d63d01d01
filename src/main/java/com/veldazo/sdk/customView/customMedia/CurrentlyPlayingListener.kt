package com.veldazo.sdk.customView.customMedia

/** A medium that can be the one playing (see CurrentlyPlaying). */
interface CurrentlyPlayingListener {
    fun onResume()
    fun onPause()
    fun onDestroy()
    fun stopPlaying()
    /** A new connection speed was measured (Session.speedRate). */
    fun calculatedSpeed()
    /** The connection is back after an error. */
    fun retryInternetApi()
}
