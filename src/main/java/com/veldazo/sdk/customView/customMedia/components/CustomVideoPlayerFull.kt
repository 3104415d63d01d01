/*
 * Shows a preview image card or a video card and drives the CustomVideoPlayer inside it, acting as
 * that player's callback and as a CurrentlyPlayingListener. setCustomViewData should run first: it
 * stores the data, picks a stream URL for the current bandwidth tier, applies subtitles and shows
 * the preview image. Play clicks, autoplay and retries switch to the video card and register this
 * view in CurrentlyPlaying.playingInstant, calling CurrentlyPlaying.stopPlaying first when another
 * instance is registered. Completion and pause clear that registration only if it still points
 * here. Player events flip card visibility and replay-button state, and report outward through the
 * videoCompletion and internetError lambdas.
 */
package com.veldazo.sdk.customView.customMedia.components

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.customView.CustomVideoPlayer
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.customView.customMedia.CurrentlyPlayingListener
import com.veldazo.sdk.utils.Constants
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

class CustomVideoPlayerFull : LinearLayout, CustomVideoPlayer.Callback,
    CurrentlyPlayingListener, BaseGenericView.FirstMediaCallback {

    /**
     * Null until setData or setCustomViewData runs. loadImage and updateVideoUrl dereference it
     * with !!, so they need it set first.
     */
    private var data: CustomMediaViewData? = null

    /**
     * Same child view that the other methods look up again with
     * findViewById(R.id.customVideoPlayer).
     */
    var customViewPlayerFull: CustomVideoPlayer? = null
    /**
     * Bandwidth tier that the current URL was chosen for. It is recorded in setCustomViewData and
     * after each downgrade in updateVideoUrl.
     */
    var loadedSpeed = 0.0
    /**
     * Copied onto the player only in loadImage, so a change takes effect on the next image load.
     */
    var isFullScreen = true
    /**
     * The initializer does not run this setter. Later assignments forward the value to the
     * player's replay count.
     */
    var retryCount = -1
        set(value) {
            field = value
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).setReplayCount(value)
        }
    /**
     * Called last in onVideoPlayCompleted, with the current isFirstMedia value.
     */
    var videoCompletion: (Boolean) -> Unit = { }
    /**
     * Called on a playback error only when the player is not in fullscreen.
     */
    var internetError: () -> Unit = { }
    /**
     * One-shot flag. loadImage consumes it and resets it only when the preview file is already
     * downloaded. Otherwise it stays true for a later loadImage call.
     */
    var isAutoPlay = false
    /**
     * When true, the replay button is left disabled after completion, whatever the replay count
     * is.
     */
    var isFirstMedia = false
    /**
     * Passed with imagePath to HelperFunctions to locate the downloaded preview file.
     */
    var subType: String = ""

    constructor(context: Context) : this(context, null)

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Attaching to this view makes the layout's children reachable through this view's
        // findViewById.
        LayoutInflater.from(context).inflate(R.layout.custom_video_player_full, this, true)
        customViewPlayerFull = findViewById(R.id.customVideoPlayer)
        customViewPlayerFull?.callback = this

        // Sets the player's replay count directly, because the retryCount initializer never calls
        // its setter.
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).setReplayCount(-1)
        // The play button registers this view after starting playback. The play/pause button below
        // registers before toggling. Both refresh the slow-internet banner before showing the
        // video card.
        findViewById<ImageView>(R.id.playButton).setOnClickListener {
            if (CurrentlyPlaying.playingInstant != this) {
                CurrentlyPlaying.stopPlaying()
            }
            updateSlowInternet()
            showVideo()
            customViewPlayerFull?.playVideo()
            CurrentlyPlaying.playingInstant = this
        }
        findViewById<ImageView>(R.id.playPauseButton).setOnClickListener {
            if (CurrentlyPlaying.playingInstant != this) {
                CurrentlyPlaying.stopPlaying()
            }
            CurrentlyPlaying.playingInstant = this
            updateSlowInternet()
            showVideo()
            customViewPlayerFull?.playPauseVideo()
        }
    }

    override fun onResume() {
        customViewPlayerFull?.onResume()
    }

    override fun onPause() {
        customViewPlayerFull?.onPause()
    }

    override fun onDestroy() {
        customViewPlayerFull?.onDestroy()
    }

    /**
     * Re-enables the card and hides any error before pausing the player through onPauseOther.
     */
    override fun stopPlaying() {
        enableVideoCard();
        customViewPlayerFull?.onPauseOther()
    }

    /**
     * Refreshes the slow banner, then lowers the stream URL if the tier dropped.
     */
    override fun calculatedSpeed() {
        updateSlowInternet()
        updateVideoUrl()
    }

    /**
     * Claims the registration and clears the error state before asking the player to resume after
     * the error.
     */
    override fun retryInternetApi() {
        if (CurrentlyPlaying.playingInstant != this) {
            CurrentlyPlaying.stopPlaying()
        }
        CurrentlyPlaying.playingInstant = this
        enableVideoCard()
        customViewPlayerFull?.playVideoAfterError()
    }

    fun getData(): CustomMediaViewData? {
        return data
    }

    /**
     * Only stores the data. Unlike setCustomViewData, it sets no URL, subtitle or preview.
     */
    fun setData(data: CustomMediaViewData?) {
        this.data = data
    }

    private fun updateVideoUrl() {
        println("loadedSpeed " + loadedSpeed + " Session.speedRate " + HelperFunctions.getVideoUrlBandwidth(Session.speedRate))
        // Swaps the URL only when the current bandwidth tier is below the one recorded in
        // setCustomViewData or at the last switch and the device is connected, so the stream is
        // only ever switched down, never up.
        if (HelperFunctions.getVideoUrlBandwidth(Session.speedRate) < loadedSpeed && NetworkUtil.getConnectivityStatus(
                context
            )
        ) {
            // loadedSpeed is updated after the switch, so the next check compares against the new
            // tier. Example: with a recorded tier of 2.0 that falls to 1.0, the URL switches and
            // 1.0 is stored; a later rise to 1.5 causes no switch because 1.5 is not below 1.0.
            customViewPlayerFull?.changeVideoURL(HelperFunctions.getVideoUrl(data!!.pathArray!!))
            loadedSpeed = HelperFunctions.getVideoUrlBandwidth(Session.speedRate)
        }

    }

    /**
     * Requires non-null pathArray and imagePath. Recording loadedSpeed next to setUrl keeps the
     * tier and the chosen URL in step for updateVideoUrl.
     */
    fun setCustomViewData(data: CustomMediaViewData, subType: String, retryCount: Int = -1) {
        this.data = data
        this.subType = subType
        // The default -1 keeps the current retryCount. Any other value goes through the setter to
        // the player.
        if (retryCount != -1) this.retryCount = retryCount
        loadedSpeed = HelperFunctions.getVideoUrlBandwidth(Session.speedRate)
        customViewPlayerFull?.setUrl(HelperFunctions.getVideoUrl(data.pathArray!!))

        // Only the first caption entry is applied. Its path and language are each set only when
        // non-null.
        data.captionPath?.let {
            it[0].apply {
                path?.let {
                    customViewPlayerFull?.setSubtitle(it)
                }
                language?.let {
                    customViewPlayerFull?.setLanguage(it)
                }
            }
        }
        updateSlowInternet()
        // Built from the same imagePath and subType that loadImage checks on disk.
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).imagePreviewLocalPath = (
            HelperFunctions.getDownloadedFilePath(
                data.imagePath!!,
                subType
            )
        )
        showImage()
    }


    // A speed rate of 0.512 or less counts as a slow connection
    private fun updateSlowInternet() {
        // The same threshold drives both the player's slow flag and the banner, so the two stay
        // consistent.
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).slowInternet(Session.speedRate <= Constants.VERY_LOW)
        findViewById<LinearLayout>(R.id.slowInternetLinearLayout).visibility =
            if (Session.speedRate <= Constants.VERY_LOW) View.VISIBLE else View.GONE
    }

    companion object {
        const val TAG = "CustomViewPlayerFull"
    }


    /**
     * Shows the preview and play button when the image file is present, or a spinner otherwise.
     * Autoplay fires only in the present case.
     */
    private fun loadImage() {
        customViewPlayerFull?.isFullScreen = isFullScreen
        if (HelperFunctions.isFileAvailableInDir(data?.imagePath!!, subType)) {
            HelperFunctions.loadImageView(
                context,
                findViewById(R.id.previewImage),
                HelperFunctions.getDownloadedFilePath(data?.imagePath!!, subType)
            )
            findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.previewImage).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.playButton).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.playPauseButton).visibility = View.GONE
            if (isAutoPlay) {
                // Playback starts before the registration, mirroring the play-button handler.
                if (CurrentlyPlaying.playingInstant != this) {
                    CurrentlyPlaying.stopPlaying()
                }
                showVideo()
                customViewPlayerFull?.playVideo()
                CurrentlyPlaying.playingInstant = this
                isAutoPlay = false
            }
        } else {
            findViewById<ImageView>(R.id.previewImage).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.playButton).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.VISIBLE
        }
    }

    private fun showImage() {
        findViewById<CardView>(R.id.videoCard).visibility = View.INVISIBLE
        findViewById<CardView>(R.id.imageCard).visibility = View.VISIBLE
        loadImage()
    }


    /**
     * GONE lets the video card give up its layout space, while showImage and showVideo use
     * INVISIBLE, which keeps it.
     */
    private fun disableVideo() {
        findViewById<CardView>(R.id.imageCard).visibility = View.VISIBLE
        findViewById<CardView>(R.id.videoCard).visibility = View.GONE
    }

    private fun showVideo() {
        findViewById<CardView>(R.id.imageCard).visibility = View.INVISIBLE
        findViewById<CardView>(R.id.videoCard).visibility = View.VISIBLE
    }

    /**
     * Resets the UI to the image card with a replay button and shows how many replays remain.
     */
    override fun onVideoPlayCompleted(replayCount: Int) {
        findViewById<ImageView>(R.id.playButton).contentDescription = context!!.run {
            resources.getString(R.string.retryButton)
        }
        findViewById<ImageView>(R.id.playPauseButton).visibility = View.GONE
        findViewById<ImageView>(R.id.playButton).visibility = View.VISIBLE
        disableVideo()
        // Example: replayCount 2 with isFirstMedia false enables replay. A replayCount of 0, or
        // first media, disables the button and the player.
        if (!isFirstMedia && replayCount != 0) {
            findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.replay_button)
            findViewById<ImageView>(R.id.playButton).isClickable = true
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enablePlay()
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enableVideoPlayer()
        } else {
            findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.replay_button_disabled)
            findViewById<ImageView>(R.id.playButton).isClickable = false
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).disableVideoPlayer()
        }
        // A count of 0 or more than 1 gets the plural label, and 1 gets the singular. A negative
        // count also gets the singular, but its container is hidden below.
        if (replayCount > 1 || replayCount == 0) {
            findViewById<TextView>(R.id.replayLeft).text = "replays left"
        } else {
            findViewById<TextView>(R.id.replayLeft).text = "replay left"
        }
        findViewById<TextView>(R.id.replayCountTv).text =
            replayCount.toString()
        findViewById<TextView>(R.id.replayCountTv).visibility =
            View.VISIBLE
        findViewById<LinearLayout>(R.id.replayCountContainer).visibility =
            if (replayCount < 0) View.GONE else View.VISIBLE
        // Clears the slot only if this view holds it, so another player's registration is left
        // alone.
        if(CurrentlyPlaying.playingInstant == this) {
            CurrentlyPlaying.playingInstant = null
        }
        videoCompletion(isFirstMedia)
    }

    /**
     * Disables the card and shows the player's error, then notifies through internetError when not
     * in fullscreen.
     */
    override fun onVideoPlayError(message: String?) {
        disableVideoCard();
        if (!findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).isFullscreenVideo) {
            internetError()
        }
        customViewPlayerFull?.showInternetError()
    }

    override fun alertDialogOpened() {
        // Has no effect on tablets, or when the context is not an Activity, because the safe cast
        // yields null.
        if (!context.resources.getBoolean(R.bool.is_tablet)) {
            (context as? Activity)?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        Log.e("CustomViewPlayerFull", "LANDSCAPE PLAYING" )
    }

    override fun alertDialogDismissed() {
        // Restores portrait under the same tablet and Activity conditions as alertDialogOpened.
        if (!context.resources.getBoolean(R.bool.is_tablet)) {
            (context as? Activity)?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        Log.e("CustomViewPlayerFull", "PORTRAIT PLAYING" )
    }


    override fun retryInternet() {
        retryInternetApi()
    }


    /**
     * Counterpart of enableVideoCard: it disables the card, play button and player, and shows the
     * player's internet error.
     */
    fun disableVideoCard() {
        findViewById<CardView>(R.id.videoCard).isEnabled = false
        findViewById<ImageView>(R.id.playButton).isEnabled = false
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).disableVideoPlayer()
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).showInternetError()
    }

    fun enableVideoCard() {
        findViewById<CardView>(R.id.videoCard).isEnabled = true
        findViewById<ImageView>(R.id.playButton).isEnabled = true
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enableVideoPlayer()
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).hideInternetError()
    }

    /**
     * Called by the player when playback starts. It shows the video card and takes the
     * CurrentlyPlaying slot.
     */
    override fun playVideo() {
        findViewById<CardView>(R.id.imageCard).visibility = View.INVISIBLE
        findViewById<CardView>(R.id.videoCard).visibility = View.VISIBLE
        if (CurrentlyPlaying.playingInstant != this) {
            CurrentlyPlaying.stopPlaying()
        }
        CurrentlyPlaying.playingInstant = this
    }

    /**
     * Returns to the preview with the play/pause button instead of the play button, and hides the
     * replay count.
     */
    override fun pauseVideo() {
        findViewById<CardView>(R.id.videoCard).visibility = View.INVISIBLE
        findViewById<CardView>(R.id.imageCard).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.previewImage).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.playButton).visibility = View.GONE
        findViewById<ImageView>(R.id.playPauseButton).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.replayCountContainer).visibility = View.GONE
        if(CurrentlyPlaying.playingInstant == this) {
            CurrentlyPlaying.playingInstant = null
        }
    }

    /**
     * Same as the replay-enabled branch of onVideoPlayCompleted, without changing any visibility.
     */
    override fun enableMedia() {
        findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.replay_button)
        findViewById<ImageView>(R.id.playButton).isClickable = true
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enablePlay()
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enableVideoPlayer()
    }

}
