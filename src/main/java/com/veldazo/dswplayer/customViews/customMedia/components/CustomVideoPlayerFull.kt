/*
 * Wraps a CustomVideoPlayer in a layout holding an image card with a preview and a video card, and
 * swaps between the two cards as playback starts, pauses, completes or fails. The shared
 * CurrentlyPlaying object records which instance owns playback, so every start path stops any
 * other owner first and then claims the slot. setCustomViewData must run before play or speed
 * updates, because it stores the data and URL that later steps read. Player callbacks come back
 * here to restore the image card, show the replay state and fire the videoCompletion or
 * internetError lambdas.
 */
package com.veldazo.dswplayer.customViews.customMedia.components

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
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.application.Session
import com.veldazo.dswplayer.customViews.CustomVideoPlayer
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlaying
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlayingListener
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil

class CustomVideoPlayerFull @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CustomVideoPlayer.Callback,
    CurrentlyPlayingListener, BaseGenericView.FirstMediaCallback {

    var isFullScreen: Boolean = true

    var data: CustomMediaViewData? = null

    var customViewPlayerFull: CustomVideoPlayer? = null

    var isFirstMedia: Boolean = false

    var isAutoPlay: Boolean = false

    /**
     * Bandwidth value of the URL now loaded; updateVideoUrl compares it with the current speed
     * tier and lowers it when it switches the URL.
     */
    var loadedSpeed: Double = 0.0

    var subType: String = ""
    /**
     * Receives isFirstMedia when a video completes.
     */
    var videoCompletion: (isFirstType:Boolean) -> Unit = {}
    /**
     * Fired by onVideoPlayError only while the player is not in fullscreen.
     */
    var internetError: () -> Unit = {}

    /**
     * Each assignment is passed on to the player. -1 is the starting value, and setCustomViewData
     * treats -1 as "leave unchanged".
     */
    var retryCount: Int = -1
        set(value) {
            field = value
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).setReplayCount(field)
        }

    companion object{
        const val TAG = "CustomViewPlayerFull"
    }

    init {
        // Attaches the layout to this view, so every later findViewById looks inside it.
        LayoutInflater.from(context).inflate(R.layout.custom_video_player_full_dsw, this, true)

        customViewPlayerFull = findViewById(R.id.customVideoPlayer)
        customViewPlayerFull?.callback = this

        // A property initializer does not run the custom setter, so the starting -1 is pushed to
        // the player here.
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).setReplayCount(-1)

        findViewById<ImageView>(R.id.playButton).setOnClickListener {
            // Stops whichever other instance owns playback before this one claims the slot, so
            // only one video runs at a time.
            if (CurrentlyPlaying.playingInstant != this) {
                CurrentlyPlaying.stopPlaying()
            }

            updateSlowInternet()
            showVideo()
            customViewPlayerFull?.playVideo()
            CurrentlyPlaying.playingInstant = this
        }

        // Unlike the play button, this button claims the slot before playback and toggles the
        // player rather than starting it.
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
     * Called when another instance takes playback: unlocks this card and pauses its player.
     */
    override fun stopPlaying() {
        enableVideoCard()
        customViewPlayerFull?.onPauseOther()
    }

    /**
     * Refreshes the slow-connection banner, then checks whether a lower-bandwidth URL should
     * replace the loaded one.
     */
    override fun calculatedSpeed() {
        updateSlowInternet()
        updateVideoUrl()
    }

    /**
     * Claims playback like a play click, unlocks the card that onVideoPlayError locked, then asks
     * the player to resume after the error.
     */
    override fun retryInternetApi() {
        if (CurrentlyPlaying.playingInstant != this) {
            CurrentlyPlaying.stopPlaying()
        }

        CurrentlyPlaying.playingInstant = this
        enableVideoCard()
        customViewPlayerFull?.playVideoAfterError()

    }

    private fun updateVideoUrl() {
        println("loadedSpeed " + loadedSpeed + " Session.speedRate "  + HelperFunctions.getVideoUrlBandwidth(Session.speedRate))

        // Switches only when the current tier is lower than the loaded one and a connection
        // exists. For example, loaded 2.0 and tier 1.0 loads the new URL and stores 1.0; a tier of
        // 4.0 changes nothing. data!! throws if setCustomViewData has not run.
        if (HelperFunctions.getVideoUrlBandwidth(Session.speedRate) < loadedSpeed) {
            if (NetworkUtil.getConnectivityStatus(context)) {
                customViewPlayerFull?.changeVideoURL(HelperFunctions.getVideoUrl(data!!.pathArray!!))
                loadedSpeed = HelperFunctions.getVideoUrlBandwidth(Session.speedRate)
            }
        }
    }

    /**
     * Passing no retryCount, or -1, keeps the current retryCount. pathArray must be non-null, and
     * loadedSpeed records the tier the initial URL was chosen for.
     */
    fun setCustomViewData(data: CustomMediaViewData, subType: String, retryCount: Int = -1) {
        this.data = data
        this.subType = subType
        if (retryCount != -1) this.retryCount = retryCount
        loadedSpeed = HelperFunctions.getVideoUrlBandwidth(Session.speedRate)
        customViewPlayerFull?.setUrl(HelperFunctions.getVideoUrl(data.pathArray!!))

        // Only the first caption entry is read, so a non-null list must hold at least one item.
        // Its path and language are each applied only when present.
        data.captionPath?.let { captionsPaths ->

            val caption = captionsPaths[0]
            caption.path?.let { captionUrl ->
                customViewPlayerFull?.setSubtitle(captionUrl)
            }

            caption.language?.let { captionLang ->
                customViewPlayerFull?.setLanguage(captionLang)
            }
        }

        updateSlowInternet()

        val imagePath = data.imagePath
        // With a preview path, the image card is shown and loadImage decides between the image and
        // a spinner. Without one, the play button shows at once over a hidden preview.
        if (imagePath != null && imagePath.length > 0) {
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).imagePreviewLocalPath =
                HelperFunctions.getDownloadedFilePath(data.imagePath.toString(), subType)
            showImage()
        } else {
            findViewById<ImageView>(R.id.previewImage).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.playButton).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.INVISIBLE
        }
    }

    // A speed rate at or below 0.512 counts as a slow connection
    private fun updateSlowInternet() {
        // The same threshold drives both the player's slow mode and the visible banner.
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).slowInternet(Session.speedRate <= 0.512)
        findViewById<LinearLayout>(R.id.slowInternetLinearLayout).visibility =
            if (Session.speedRate <= 0.512) View.VISIBLE else View.GONE
    }

    /**
     * The preview appears only once the image file is in the download directory for this subType.
     * Otherwise the preview and play button are hidden behind a spinner, and nothing here checks
     * the file again.
     */
    private fun loadImage() {
        customViewPlayerFull?.isFullScreen = isFullScreen
        if (HelperFunctions.isFileAvailableInDir(
                data?.imagePath.toString(),
                subType
            )
        ) {
            HelperFunctions.loadImageView(
                context,
                findViewById<ImageView>(R.id.previewImage),
                HelperFunctions.getDownloadedFilePath(data?.imagePath.toString(), subType)
            )

            findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.previewImage).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.playButton).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.playPauseButton).visibility = View.GONE

            // Autoplay runs the same steps as a play click.
            if (isAutoPlay) {
                if (CurrentlyPlaying.playingInstant != this) {
                    CurrentlyPlaying.stopPlaying()
                }

                showVideo()
                customViewPlayerFull?.playVideo()
                CurrentlyPlaying.playingInstant = this
                // Cleared so autoplay fires only once, on the first successful image load.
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
     * Uses GONE for the video card, while showImage uses INVISIBLE.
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
     * Returns to the image card with the play button as a replay control. Replay stays usable only
     * when this is not the first media and replayCount is not 0; a count of 0 locks both the
     * button and the player.
     */
    override fun onVideoPlayCompleted(replayCount: Int) {
        findViewById<ImageView>(R.id.playButton).contentDescription = context.resources.getString(R.string.retryButton)
        findViewById<ImageView>(R.id.playPauseButton).visibility = View.GONE
        findViewById<ImageView>(R.id.playButton).visibility = View.VISIBLE
        disableVideo()
        if ((!isFirstMedia) && (replayCount != 0)) {
            findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.replay_button_dsw)
            findViewById<ImageView>(R.id.playButton).isClickable = true
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enablePlay()
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enableVideoPlayer()
        } else {
            findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.replay_button_disabled_dsw)
            findViewById<ImageView>(R.id.playButton).isClickable = false
            findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).disableVideoPlayer()
        }

        // The singular label covers counts of 1 and below except 0. So 1 and -1 read "replay
        // left", while 0 and 3 read "replays left".
        if ((replayCount <= 1) && (replayCount != 0)) {
            findViewById<TextView>(R.id.replayLeft).text = "replay left"
        }
        else {
            findViewById<TextView>(R.id.replayLeft).text = "replays left"
        }

        findViewById<TextView>(R.id.replayCountTv).text = replayCount.toString()

        findViewById<TextView>(R.id.replayCountTv).visibility = View.VISIBLE

        // A negative count, such as the starting -1, hides the whole container even though the
        // count text was set above.
        if (replayCount >= 0) {
            findViewById<LinearLayout>(R.id.replayCountContainer).visibility =
                View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.replayCountContainer).visibility =
                View.GONE
        }

        // Gives up the slot only if this instance still holds it, so another instance's claim is
        // not cleared.
        if (CurrentlyPlaying.playingInstant == this) {
            CurrentlyPlaying.playingInstant = null
        }

        videoCompletion(isFirstMedia)
    }

    /**
     * Locks the card and play button until retryInternetApi or stopPlaying unlocks them through
     * enableVideoCard.
     */
    override fun onVideoPlayError(message: String?) {
        disableVideoCard()

        if (!findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).isFullscreenVideo) {
            internetError()
        }

        customViewPlayerFull?.showInternetError()
    }

    override fun alertDialogOpened() {
        // Only non-tablet devices have their orientation forced, and only when the context is an
        // Activity.
        if(!context.resources.getBoolean(R.bool.is_tablet)){
            (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        Log.e(TAG, "LANDSCAPE PLAYING")
    }

    override fun alertDialogDismissed() {
        if(!context.resources.getBoolean(R.bool.is_tablet)){
            (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        Log.e(TAG, "PORTRAIT PLAYING")
    }

    /**
     * Goes through the same path as retryInternetApi.
     */
    override fun retryInternet() {
        retryInternetApi()
    }

    /**
     * Paired with enableVideoCard, which reverses each of these four steps.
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
     * Player callback when playback starts from inside the player: shows the video card and takes
     * ownership of playback.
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
     * Shows the preview with the play/pause button, not the play button, so the next tap resumes
     * through playPauseVideo. Ownership of playback is given up if held.
     */
    override fun pauseVideo() {
        findViewById<CardView>(R.id.videoCard).visibility = View.INVISIBLE
        findViewById<CardView>(R.id.imageCard).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.previewImage).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.playButton).visibility = View.GONE
        findViewById<ImageView>(R.id.playPauseButton).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.replayCountContainer).visibility = View.GONE
        if (CurrentlyPlaying.playingInstant == this) {
            CurrentlyPlaying.playingInstant = null
        }
    }

    /**
     * Puts the replay button in the same enabled state as the unlocked branch of
     * onVideoPlayCompleted.
     */
    override fun enableMedia() {
        findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.replay_button_dsw)
        findViewById<ImageView>(R.id.playButton).isClickable = true
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enablePlay()
        findViewById<CustomVideoPlayer>(R.id.customVideoPlayer).enableVideoPlayer()
    }
}
