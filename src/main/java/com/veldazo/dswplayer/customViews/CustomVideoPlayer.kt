/*
 * Embeds a video player in a ConstraintLayout, showing the ExoPlayer held by ExoPlayerSingleton
 * either in the inline layout or in a fullscreen dialog that is built on demand. setUrl turns a
 * URI into a cached progressive, HLS or DASH source, which playVideo or playPauseVideo then hand
 * to the singleton. Player state callbacks decide which of the play button, pause button and
 * spinner is visible, show or hide the controller, keep the screen on and count down replays. The
 * manualPlay and manualPause flags record the user's last choice and drive resuming. callback must
 * be assigned before any click or player event.
 */
package com.veldazo.dswplayer.customViews

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.Dimension
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.application.Session
import com.veldazo.dswplayer.customViews.ExoPlayerSingleton.exoPlayer
import com.veldazo.dswplayer.customViews.ExoPlayerSingleton.simpleCache
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil

import java.util.concurrent.TimeUnit

@SuppressLint("CustomViewStyleable")
class CustomVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener,
    com.google.android.exoplayer2.Player.EventListener {
    /**
     * Set by onPlayerError for the errors it reports. While it is true, the next play tap goes
     * through playVideoAfterError instead of a normal start, and exitFullScreen reports the error
     * again. Only playVideoAfterError clears it.
     */
    private var playerError: Boolean = false
    /**
     * Assigned by the host. It is lateinit, so any click, player event or exitFullScreen call
     * before assignment throws.
     */
    lateinit var callback: Callback
    /**
     * Built by setUrl, changeVideoURL or playVideo. The play paths dereference it with !!, so
     * setUrl (or playVideo with enablePlayIcon false) must run first.
     */
    private var mediaSource: MediaSource? = null
    private var alertDialog: Dialog? = null
    private var language: String? = null
    /**
     * Start position in milliseconds, handed to ExoPlayerSingleton when playback is set up. It is
     * saved when the fullscreen pause button is tapped and reset to 0 at the end. remainingTime
     * uses it when the player reports no positive position.
     */
    var currentPosition: Long = 0
    /**
     * Set when the player reaches STATE_ENDED. The next state callback only clears it and turns
     * keep-screen-on off, skipping that state's normal handling.
     */
    var playEnded: Boolean = false
    /**
     * The play and pause handlers keep manualPlay and manualPause opposite. resumePlayer checks
     * manualPause first, and the fullscreen dialog starts with playWhenReady equal to manualPlay.
     */
    private var manualPlay = false
    private var manualPause = false
    /**
     * True between onPause and onResume, so onResume reattaches and resumes the player only after
     * a real pause.
     */
    private var isPaused = false
    /**
     * Null until the fullscreen dialog is first built. The lateinit views below are also assigned
     * only there, so the methods here reach them behind a dialog-showing check, isFullscreenVideo
     * or an isInitialized check.
     */
    private var exoVideoViewFs: PlayerView? = null
    private lateinit var playButton: ImageView
    private lateinit var exitButton: ImageButton
    private lateinit var urlPath: Uri
    private lateinit var exoPause: ImageView
    private lateinit var exoPlay: ImageView
    private lateinit var progressBarImageFs: ProgressBar
    private lateinit var retryProgressBar: ProgressBar
    lateinit var imageCard: ConstraintLayout
    private lateinit var internetDisconnected: LinearLayout
    private lateinit var closeButton: ImageView
    private lateinit var retryInternet: TextView
    private lateinit var previewImage: ImageView
    private lateinit var backButton: ImageView
    private lateinit var replayCountContainer: LinearLayout
    private lateinit var replayCountTv: TextView
    private lateinit var replayLeft: TextView
    private lateinit var subtitleContainerFs: LinearLayout
    private lateinit var captionIconFs: AppCompatImageView
    /**
     * Nullable, unlike the other fullscreen views, so slowInternet can be called before the dialog
     * exists.
     */
    private var slowInternetView: LinearLayout? = null
    private lateinit var slowConnectionMsgFs: LinearLayout
    private lateinit var du_rem: TextView
    private lateinit var exoProgress: DefaultTimeBar
    /**
     * Subtitle URL. Null or empty hides the caption toggle; when set, it is passed along with the
     * video source when playback is set up or the source is swapped.
     */
    var subtitleUrl: String? = null
    /**
     * The user's caption toggle. Either caption button flips it, and showHideSubtitle applies it
     * to both views.
     */
    var isShowSubtitle: Boolean = true
    /**
     * Last value passed to slowInternet, applied again to the fullscreen views when the dialog is
     * built.
     */
    var isSlowInternet = false
    /**
     * Local image path loaded into the fullscreen preview image when the dialog is built; null
     * skips the load.
     */
    var imagePreviewLocalPath: String? = null

    private val tag: String = CustomVideoPlayer::class.java.simpleName
    /**
     * When false, the fullscreen button does nothing.
     */
    var isFullScreen: Boolean = true
    /**
     * The getter builds a new style on each read: white text, transparent background and window,
     * and a drop-shadow edge in the subtitle color.
     */
    private val captionStyle: CaptionStyleCompat
        get() = CaptionStyleCompat(
            Color.WHITE,
            Color.TRANSPARENT,
            ContextCompat.getColor(context, R.color.subtitle_dsw),
            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, null
        )

    init {
        // Inflates the inline layout into this view; every findViewById call in the class looks up
        // ids in it.
        View.inflate(context, R.layout.video_player_dsw, this)
        findViewById<ImageButton>(R.id.exo_fullscreen_button).setOnClickListener(this)
        findViewById<PlayerView>(R.id.exoVideoView).subtitleView?.setStyle(captionStyle)
        findViewById<PlayerView>(R.id.exoVideoView).subtitleView?.setFixedTextSize(
            Dimension.SP, 16f
        )
        // Subtitle style, size and padding are set here for the inline view and repeated on the
        // fullscreen view when it is created.
        findViewById<PlayerView>(R.id.exoVideoView).subtitleView?.setPadding(132, 0, 132, 66)
        findViewById<PlayerView>(R.id.exoVideoView).setOnClickListener(this)
        findViewById<ImageButton>(R.id.exo_play_view).setOnClickListener(this)
        findViewById<ImageButton>(R.id.exo_pause_view).setOnClickListener(this)
        // Returning true consumes every touch on the time bar, so the user cannot seek by dragging
        // it.
        findViewById<DefaultTimeBar>(R.id.exo_progress).setOnTouchListener { v, event -> true }
        findViewById<LinearLayout>(R.id.subtitleContainer).setOnClickListener(this)

        // Hides the caption toggle at startup, since subtitleUrl is still null.
        showHideSubtitle()
    }

    fun setUrl(sourcePath: Array<Uri?>) {}
    /**
     * An empty URI is ignored and any earlier source stays in place. Otherwise the source is built
     * now so the play paths can use it.
     */
    fun setUrl(sourcePath: Uri) {
        Log.e(tag, "Play Video Url:$sourcePath")
        if (sourcePath.toString().isNotEmpty()) {
            this.urlPath = sourcePath
            mediaSource = buildMediaSource(sourcePath)
        }
    }

    /**
     * Refreshes the caption toggle at once, so it appears as soon as a URL is known.
     */
    fun setSubtitle(captionPath: String) {
        Log.e(tag, "Play subtitle Url:$captionPath")
        subtitleUrl = captionPath
        showHideSubtitle()
    }

    fun setLanguage(language: String) {
        Log.e(tag, "Play language :$language")
        this.language = language
    }

    /**
     * Reacts only while the player is buffering, or idle but set to play. The controller is shown
     * and the spinner replaces the play and pause buttons. The spinner change is posted to the
     * main looper with no delay, so it runs after the current call finishes.
     */
    private fun exoVideoViewClicked() {
        Log.e(tag, "Video view->clicked")
        if (exoPlayer.playbackState == Player.STATE_BUFFERING || (exoPlayer.playbackState == Player.STATE_IDLE && exoPlayer.playWhenReady)) {
            Handler(Looper.getMainLooper()).postDelayed({
                showProgressView()
            }, 0L)
            showController()
        }
    }

    /**
     * Starts playback from scratch: flags a manual play, swaps in the pause button, and hands
     * mediaSource and currentPosition to ExoPlayerSingleton before attaching the player to
     * whichever view is showing. After an error it calls playVideoAfterError instead and skips the
     * setup below.
     */
    fun playPauseVideo() {
        Log.e(tag, "EXO PLAY")
        callback.playVideo()
        findViewById<ImageButton>(R.id.exo_pause_view).contentDescription =
            context.getString(R.string.play_icon)
        showPauseView()
        manualPlay = true
        manualPause = false
        if (playerError) {
            playVideoAfterError()
            return
        }
        ExoPlayerSingleton.setURIPlayVideo(
            mediaSource!!,
            currentPosition, this, this, subtitleUrl
        )
        // Attaching after setup means the view shows the newly configured player. The one-second
        // remaining-time loop is then restarted.
        setSimpleExoPlayer()
        startProgress()
        showHideSubtitle()
    }

    /**
     * Handles the inline controls only; the fullscreen dialog wires its own listeners to its own
     * views.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.exo_play_view -> {
                Log.e(tag, "EXO PLAY")
                callback.playVideo()
                findViewById<ImageButton>(R.id.exo_pause_view).contentDescription =
                    context.getString(R.string.play_icon)
                // Unlike playPauseVideo, this resumes the player already attached to the view
                // instead of setting up the source again.
                findViewById<PlayerView>(R.id.exoVideoView).player?.playWhenReady = true
                showPauseView()
                manualPlay = true
                manualPause = false
                if (playerError) {
                    playVideoAfterError()
                    return
                }
                startProgress()
            }
            R.id.exo_pause_view -> {
                Log.e(tag, "EXO PAUSE")
                findViewById<ImageButton>(R.id.exo_pause_view).contentDescription =
                    context.getString(R.string.pause_icon)
                showPlayView()
                manualPlay = false
                manualPause = true
                // Pausing leaves the controller up with its long timeout, so the play button stays
                // reachable.
                findViewById<PlayerView>(R.id.exoVideoView).player?.playWhenReady = false
                showController()
            }
            R.id.subtitleContainer -> {
                isShowSubtitle = !isShowSubtitle
                showHideSubtitle()
            }
            R.id.exoVideoView -> {
                exoVideoViewClicked()
            }
            R.id.exo_fullscreen_button -> {
                if (isFullScreen) {
                    // Detaches the player from the inline view before the dialog attaches it to
                    // the fullscreen one; the dismiss listener reverses this.
                    findViewById<PlayerView>(R.id.exoVideoView).player = null
                    callback.alertDialogOpened()
                    showFullScreenDialog()

                }
            }
        }
    }

    /**
     * True while the fullscreen dialog is open. It gates access to the dialog's lateinit caption
     * views in showHideSubtitle.
     */
    var isFullscreenVideo: Boolean = false
    /**
     * Makes two separate decisions. Whether the caption toggle is visible depends only on
     * subtitleUrl being non-empty. Subtitle visibility and the on/off icon depend only on
     * isShowSubtitle. Both are applied to the inline views and, while fullscreen, to the dialog's
     * views too.
     */
    private fun showHideSubtitle() {
        if (subtitleUrl == null || subtitleUrl!!.isEmpty()) {
            if (isFullscreenVideo) subtitleContainerFs.visibility = GONE
            findViewById<LinearLayout>(R.id.subtitleContainer).visibility = GONE
        } else {
            if (isFullscreenVideo) subtitleContainerFs.visibility = VISIBLE
            findViewById<LinearLayout>(R.id.subtitleContainer).visibility = VISIBLE
        }
        if (isFullscreenVideo) {
            if (isShowSubtitle) {
                exoVideoViewFs?.subtitleView?.visibility = VISIBLE
                captionIconFs.setImageDrawable(
                    context.resources.getDrawable(
                        R.drawable.ic_caption_on_dsw
                    )
                )
            } else {
                exoVideoViewFs?.subtitleView?.visibility = GONE
                captionIconFs.setImageDrawable(
                    context.resources.getDrawable(
                        R.drawable.ic_caption_off_dsw
                    )
                )
            }
        }
        if (isShowSubtitle) {
            findViewById<PlayerView>(R.id.exoVideoView)?.subtitleView?.visibility = VISIBLE
            findViewById<AppCompatImageView>(R.id.subtitleIcon).setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.ic_caption_on_dsw
                )
            )
        } else {
            findViewById<PlayerView>(R.id.exoVideoView)?.subtitleView?.visibility = GONE
            findViewById<AppCompatImageView>(R.id.subtitleIcon).setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.ic_caption_off_dsw
                )
            )
        }
    }

    /**
     * Swaps the source mid-playback, keeping the position and play/pause state. Nothing happens
     * when an error is pending or bufferedPercentage is exactly 100. Example: at 42000 ms and
     * playing, the new source is prepared, set to play and sought to 42000.
     */
    fun changeVideoURL(sourcePath: Uri) {
        if (!playerError && exoPlayer.bufferedPercentage != 100) {
            val currentPos = exoPlayer.currentPosition
            val isPlaying = exoPlayer.playWhenReady
            mediaSource = null
            // The listener is taken off while the source is swapped and put back below.
            exoPlayer.removeListener(this)
            this.urlPath = sourcePath
            mediaSource = buildMediaSource(sourcePath)
            // With a subtitle URL, video and subtitle are merged into one source, so captions
            // survive the swap.
            if (subtitleUrl != null) exoPlayer.setMediaSource(
                MergingMediaSource(
                    mediaSource!!,
                    ExoPlayerSingleton.getSubtitleSource(subtitleUrl)
                )
            )
            else exoPlayer.setMediaSource(mediaSource!!)
            exoPlayer.addListener(this)
            exoPlayer.prepare()
            // playerError was false on entry, so this restores the previous play state.
            exoPlayer.playWhenReady = isPlaying && !playerError
            exoPlayer.seekTo(currentPos)
            showHideSubtitle()
        }
    }

    /**
     * Re-prepares the existing source after a failure. The position is read before prepare and
     * sought afterwards, so playback continues where it stopped. playerError is cleared only once
     * this is done.
     */
    fun playVideoAfterError() {
        Log.e(tag, "EXO PLAY AFTER ERROR")
        val currentPos = exoPlayer.currentPosition
        showProgress()
        manualPlay = true
        manualPause = false
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        startProgress()
        exoPlayer.seekTo(currentPos)
        playerError = false
        showHideSubtitle()
        Log.e(tag, "EXO PLAYING AFTER ERROR")
    }

    /**
     * The fullscreen replay button calls this. When enablePlayIcon is false it rebuilds the source
     * from urlPath, which must have been set; otherwise it reuses mediaSource. It then sets up
     * playback at currentPosition as playPauseVideo does, with the spinner showing while loading.
     */
    fun playVideo() {
        showProgress()
        manualPlay = true
        if (!enablePlayIcon) mediaSource = buildMediaSource(urlPath)
        ExoPlayerSingleton.setURIPlayVideo(
            mediaSource!!,
            currentPosition, this, this, subtitleUrl
        )
        setSimpleExoPlayer()
        // Shows the controller and spinner if the player is already buffering, or idle and set to
        // play.
        exoVideoViewClicked()
        startProgress()
        showHideSubtitle()
    }

    private fun seekToZero() {
        // Window 0 at 0 ms rewinds to the start after the video ends.
        exoPlayer.seekTo(0, 0)
    }

    /**
     * Chooses the source type from the URI's last path segment, so the URI must have one or the !!
     * throws. The checks run in order: mp3 or mp4 goes to a cached progressive source, m3u8 to
     * HLS, anything else to DASH. Example: clip.mp4 is progressive, master.m3u8 is HLS and
     * manifest.mpd is DASH.
     */
    private fun buildMediaSource(uri: android.net.Uri): MediaSource {
        val userAgent = context.getString(R.string.app_name)
        return if (uri.lastPathSegment!!
                .contains("mp3") || uri.lastPathSegment!!.contains("mp4")
        ) {
            buildCacheVideo(uri)
        } else if (uri.lastPathSegment!!
                .contains("m3u8")
        ) {
            HlsMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                .createMediaSource(getMediaItem(uri))
        } else {
            // DASH segments are fetched through a data source with a bandwidth meter, and the
            // manifest through a plain HTTP source with the app name as user agent.
            val dashChunkSourceFactory = DefaultDashChunkSource.Factory(
                DefaultHttpDataSourceFactory(
                    "ua", DefaultBandwidthMeter.Builder(context).build()
                )
            )
            val manifestDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
            DashMediaSource.Factory(
                dashChunkSourceFactory, manifestDataSourceFactory
            ).createMediaSource(getMediaItem(uri))
        }
    }

    private fun getMediaItem(uri: android.net.Uri) =
        MediaItem.Builder().setUri(uri).build()

    /**
     * Serves cached parts from simpleCache and fetches the rest over HTTP, so replays of a
     * progressive file can come from the cache.
     */
    private fun buildCacheVideo(
        uri: android.net.Uri
    ): ProgressiveMediaSource {
        val cacheDataSourceFactory = CacheDataSourceFactory(
            simpleCache, DefaultHttpDataSourceFactory(
                context.getString(R.string.app_name)
            )
        )
        return ProgressiveMediaSource.Factory(cacheDataSourceFactory)
            .createMediaSource(getMediaItem(uri))
    }

    /**
     * Replays left. setReplayCount sets it, and it is decremented at each end of playback, never
     * below zero.
     */
    private var replayCount = 0
    /**
     * Maps player states onto the views. BUFFERING shows the controller and spinner and keeps the
     * screen on. READY hides the controller, resets the decoder retry, and swaps the spinner for
     * the pause button when playing or the play button after a manual pause. IDLE lets the screen
     * turn off. ENDED counts down replays and rewinds.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playEnded) {
            playEnded = false
            findViewById<PlayerView>(R.id.exoVideoView).keepScreenOn = false
            exoVideoViewFs?.keepScreenOn = false
            return
        }
        if (playbackState == Player.STATE_ENDED) playEnded = true
        when (playbackState) {
            Player.STATE_IDLE -> {
                playEnded = false
                exoVideoViewClicked()
                if (exoPlayer.playWhenReady) showController()
                Log.e(tag, "ExoPlayer IDLE->$playbackState")
                findViewById<PlayerView>(R.id.exoVideoView).keepScreenOn = false
                exoVideoViewFs?.keepScreenOn = false
            }
            Player.STATE_BUFFERING -> {
                Log.e(tag, "ExoPlayer BUFFERING->$playbackState")
                showController()
                showProgress()
                playEnded = false
                findViewById<PlayerView>(R.id.exoVideoView).keepScreenOn = true
                exoVideoViewFs?.keepScreenOn = true
            }
            Player.STATE_READY -> {
                Log.e(tag, "ExoPlayer READY->$playbackState")
                decoderErrorRetried = false
                hideController()
                // When the player is neither playing nor manually paused, the spinner stays as it
                // was.
                if (exoPlayer.playWhenReady) hideProgress()
                else if (manualPause) {
                    hideProgress()
                    showPlayView()
                }
                findViewById<PlayerView>(R.id.exoVideoView).keepScreenOn = true
                exoVideoViewFs?.keepScreenOn = true
                playEnded = false
            }
            Player.STATE_ENDED -> {
                Log.e(tag + "ExoPlayer ENDED->", "" + playbackState)

                // Decrementing first means the dialog overlay and the callback both see the count
                // left. Example: with setReplayCount(2), the first end shows 1 with "replay left"
                // and passes 1.
                subtractReplayCount()
                // Only in fullscreen: shows the replay overlay with a disabled replay button, then
                // the completion layout with the close and replay buttons visible.
                if (alertDialog != null && alertDialog!!.isShowing) {
                    disableVideo()
                    onVideoPlayCompleted()
                }
                manualPlay = false
                manualPause = false
                // Stops and rewinds so a later play starts at 0, then detaches the player from
                // both views.
                exoPlayer.playWhenReady = false
                currentPosition = 0
                seekToZero()
                callback.onVideoPlayCompleted(replayCount)
                findViewById<PlayerView>(R.id.exoVideoView).keepScreenOn = false
                exoVideoViewFs?.keepScreenOn = false
                removeSimpleExoPlayer()
            }
        }
        // Only while connected: entering buffering restarts the speed-check timer, and any other
        // state cancels it. While offline, a pending timer is left as it is.
        if (NetworkUtil.getConnectivityStatus(context)) if (playbackState == Player.STATE_BUFFERING) startTimerBuffering() else removeTimerBuffering()
    }

    /**
     * Pins the controller so it stays up on touch and times out after 100 seconds. This applies to
     * the fullscreen view when the dialog shows, and to the inline view in every case.
     */
    private fun showController() {
        Log.e(tag, "Controller shown")
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.controllerAutoShow = true
            exoVideoViewFs?.controllerHideOnTouch = false
            exoVideoViewFs?.controllerShowTimeoutMs = 100 * 1000
            exoVideoViewFs?.showController()
        }
        findViewById<PlayerView>(R.id.exoVideoView).controllerAutoShow = true
        findViewById<PlayerView>(R.id.exoVideoView).controllerHideOnTouch = false
        findViewById<PlayerView>(R.id.exoVideoView).controllerShowTimeoutMs = 100 * 1000
        findViewById<PlayerView>(R.id.exoVideoView).showController()
    }

    /**
     * Reverses showController: auto-show off, hide on touch, and a 5-second timeout.
     */
    private fun hideController() {
        Log.e(tag, "Controller hidden")
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.controllerAutoShow = false
            exoVideoViewFs?.controllerHideOnTouch = true
            exoVideoViewFs?.controllerShowTimeoutMs = 5 * 1000
            exoVideoViewFs?.hideController()
        }
        findViewById<PlayerView>(R.id.exoVideoView).controllerAutoShow = false
        findViewById<PlayerView>(R.id.exoVideoView).controllerHideOnTouch = true
        findViewById<PlayerView>(R.id.exoVideoView).controllerShowTimeoutMs = 5 * 1000
        findViewById<PlayerView>(R.id.exoVideoView).hideController()
    }

    private fun subtractReplayCount() {

        // Floors the count at zero, so later ends keep reporting 0.
        if (replayCount > 0) replayCount--

    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Log.e("isLoading ->", isLoading.toString())
    }

    /**
     * Errors whose text mentions MediaCodecVideoRenderer or DecoderInitializationException are
     * retried once without being reported until playback becomes ready again. Any other error, or
     * such an error repeating before that, sets playerError so the next play tap goes through
     * playVideoAfterError, and is reported to the callback.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        // Logs a name for the numeric error type; other values log nothing here.
        when (error.type) {
            0 -> Log.e(tag, "error -> TYPE_SOURCE")
            1 -> Log.e(tag, "error -> TYPE_RENDERER")
            2 -> Log.e(tag, "error -> TYPE_UNEXPECTED")
            3 -> Log.e(tag, "error -> TYPE_REMOTE")
            4 -> Log.e(tag, "error -> TYPE_OUT_OF_MEMORY")
            5 -> Log.e(tag, "error -> TYPE_TIMEOUT")

        }
        Log.e(tag, "error ->$error")
        error.printStackTrace()
        // The match is on the exception's full toString text, so either word may appear in the
        // class name or the message.
        if ((!error.toString()
                .contains("MediaCodecVideoRenderer") && !error.toString()
                .contains("DecoderInitializationException")) || decoderErrorRetried
        ) {
            playerError = true
            callback.onVideoPlayError(error.message)
            // After an error the player is idle, so setting playWhenReady lets exoVideoViewClicked
            // show the controller and the spinner.
            exoPlayer.playWhenReady = true
            exoVideoViewClicked()
            Log.e(tag, "error ->$error")
            error.printStackTrace()
        } else {
            Log.i(tag, "error suppressed :)")
            decoderErrorRetried = true
            playVideoAfterError()
        }
    }

    /**
     * Set by the silent retry in onPlayerError and cleared when playback reaches READY, so at most
     * one silent retry happens between two READY states.
     */
    private var decoderErrorRetried = false

    override fun onSeekProcessed() {
        Log.e("Seekbar", "Processed")
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Log.e("reason ->", reason.toString())
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        Log.e("repeatMode ->", repeatMode.toString())
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        Log.e("shuffleModeEnabled ->", shuffleModeEnabled.toString())
    }

    /**
     * Host hooks: dialog opened and dismissed, end of playback with the replays left, errors (a
     * null message when leaving fullscreen with an error pending), play and pause taps, and the
     * retry button once a connection is found.
     */
    interface Callback {
        fun alertDialogDismissed()

        fun alertDialogOpened()

        fun onVideoPlayCompleted(replayCount: Int)

        fun onVideoPlayError(message: String?)

        fun pauseVideo()

        fun playVideo()

        fun retryInternet()
    }

    /**
     * A dialog whose key presses (down or up), back press and listener setters each call
     * exitFullScreen before the base behavior.
     */
    inner class MyDialog :
        Dialog(this@CustomVideoPlayer.context, android.R.style.Theme_Black_NoTitleBar) {


        override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
            exitFullScreen()
            super.setOnCancelListener(listener)
        }

        override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
            exitFullScreen()

            super.setOnDismissListener(listener)
        }


        override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
            exitFullScreen()
            return super.onKeyUp(keyCode, event)
        }

        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            exitFullScreen()
            return super.onKeyDown(keyCode, event)
        }

        override fun onBackPressed() {
            exitFullScreen()
            super.onBackPressed()
        }
    }

    /**
     * setOnDismissListener on this builder runs exitFullScreen at the moment it is called, while
     * setOnCancelListener only logs before delegating.
     */
    inner class MyAlertDialog :
        AlertDialog.Builder(
            this@CustomVideoPlayer.context,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        ) {

        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?): AlertDialog.Builder {
            Log.d(tag, "custom dismiss")
            exitFullScreen()
            return super.setOnDismissListener(onDismissListener)
        }

        override fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener?): AlertDialog.Builder {
            Log.d(tag, "custom cancel")
            return super.setOnCancelListener(onCancelListener)
        }
    }

    /**
     * Set by enablePlay. While it is false, playVideo rebuilds the source from urlPath.
     * enablePlayRetryIcon shows the replay button enabled only when it is true.
     */
    private var enablePlayIcon: Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    private fun showFullScreenDialog() {
        isFullscreenVideo = true;
        val rect = Rect()
        (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rect)
        alertDialog = MyDialog()
        alertDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog!!.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        alertDialog!!.setCancelable(true)
        val dialogBuilder = MyAlertDialog()
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so its size comes from the minimum width and height set further
        // down and from the dialog.
        val fullScreenViewContainer = inflater.inflate(R.layout.video_player_fs_dsw, null, false)
        exoPlay = fullScreenViewContainer.findViewById(R.id.exo_play_view)
        exoPause = fullScreenViewContainer.findViewById(R.id.exo_pause_view)
        exoVideoViewFs = fullScreenViewContainer.findViewById(R.id.exoVideoView)
        closeButton = fullScreenViewContainer.findViewById(R.id.closeButton)
        closeButton.visibility = GONE
        imageCard = fullScreenViewContainer.findViewById(R.id.imageCard)
        du_rem = fullScreenViewContainer.findViewById(R.id.exo_duration_view)
        internetDisconnected = fullScreenViewContainer.findViewById(R.id.internetDisconnected)
        slowConnectionMsgFs = fullScreenViewContainer.findViewById(R.id.slowConnectionMsgFs)
        slowInternetView = fullScreenViewContainer.findViewById(R.id.slowInternet)
        progressBarImageFs = fullScreenViewContainer.findViewById(R.id.progressBarImage)
        retryInternet = fullScreenViewContainer.findViewById(R.id.retryInternet)
        retryProgressBar = fullScreenViewContainer.findViewById(R.id.progressBarRetry)
        previewImage = fullScreenViewContainer.findViewById(R.id.previewImage)
        backButton = fullScreenViewContainer.findViewById(R.id.backButton)
        playButton = fullScreenViewContainer.findViewById(R.id.playButton)
        playButton.visibility = GONE
        replayCountContainer = fullScreenViewContainer.findViewById(R.id.replayCountContainer)
        exitButton = fullScreenViewContainer.findViewById(R.id.exit_fullscreen_button)
        subtitleContainerFs = fullScreenViewContainer.findViewById(R.id.subtitleContainer)
        captionIconFs = fullScreenViewContainer.findViewById(R.id.subtitleIcon)
        replayCountTv = fullScreenViewContainer.findViewById(R.id.replayCountTv)
        replayLeft = fullScreenViewContainer.findViewById(R.id.replayLeft)
        exoProgress = fullScreenViewContainer.findViewById(R.id.exo_progress)
        // Same caption style and size as the inline view, with a different bottom padding.
        exoVideoViewFs?.subtitleView?.setStyle(captionStyle)
        exoVideoViewFs?.subtitleView?.setFixedTextSize(Dimension.SP, 16f)
        exoVideoViewFs?.subtitleView?.setPadding(132, 0, 132, 86)
        imagePreviewLocalPath?.let {
            HelperFunctions.loadImageView(
                context,
                previewImage,
                it
            )
        }
        // The empty listener makes the preview clickable, so taps on it do not reach the views
        // beneath.
        previewImage.setOnClickListener { }
        subtitleContainerFs.setOnClickListener {
            isShowSubtitle = !isShowSubtitle
            showHideSubtitle()
        }
        slowInternet(isSlowInternet)
        // Carries over the inline slow-connection message if it is showing.
        if (findViewById<LinearLayout>(R.id.slowConnectionMsg).visibility == VISIBLE) {
            slowConnectionMsgFs.visibility = VISIBLE
        }
        // Consumes touches, so the fullscreen time bar cannot be dragged either.
        exoProgress.setOnTouchListener { v, event -> true }
        enablePlayRetryIcon()
        showHideSubtitle()
        // Attaches the player to the fullscreen view, keeps the current position in window 0, and
        // plays only if the user had started playback.
        exoVideoViewFs?.player = exoPlayer
        exoPlayer.seekTo(0, exoPlayer.currentPosition)
        exoPlayer.playWhenReady = manualPlay
        fullScreenViewContainer.minimumWidth = (rect.width() * 1f).toInt()
        fullScreenViewContainer.minimumHeight = (rect.height() * 1f).toInt()
        dialogBuilder.setView(fullScreenViewContainer)
        // From here alertDialog is the builder's dialog, and the listeners below are set on it.
        alertDialog = dialogBuilder.create()
        // Replay hides the overlay and starts playback again through playVideo.
        playButton.setOnClickListener {
            playButton.contentDescription = context.resources.getString(R.string.play_icon)
            replayCountContainer.visibility = GONE
            imageCard.visibility = GONE
            playVideo()
            callback.playVideo()
            showHideSubtitle()
        }
        // Fullscreen counterparts of the inline play and pause buttons, with the same flag
        // updates. The pause button also saves the position into currentPosition.
        exoPlay.setOnClickListener {
            Log.e("Exoplayer", "PLAY")
            callback.playVideo()
            findViewById<ImageButton>(R.id.exo_pause_view).contentDescription =
                context.getString(R.string.play_icon)
            exoVideoViewFs?.player?.playWhenReady = true
            showPauseView()
            manualPlay = true
            manualPause = false
            if (playerError) {
                playVideoAfterError()
                return@setOnClickListener
            }
            showHideSubtitle()
        }
        exoPause.setOnClickListener {
            currentPosition = exoPlayer.currentPosition
            Log.e("Exoplayer", "PAUSE")
            exoPause.contentDescription = context.getString(R.string.pause_icon)
            showPlayView()
            exoVideoViewFs?.player?.playWhenReady = false
            manualPlay = false
            manualPause = true
            showController()
            showHideSubtitle()
        }

        // Shows a spinner, waits one second, then checks connectivity. If connected, it asks the
        // host to retry and re-measures the speed, leaving the spinner up; if not, the retry text
        // comes back.
        retryInternet.setOnClickListener {
            retryInternet.visibility = GONE
            retryProgressBar.visibility = VISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                if (NetworkUtil.getConnectivityStatus(context)) {
                    callback.retryInternet()
                    Session.mInstance?.calculateInternetSpeed()

                } else {
                    retryProgressBar.visibility = GONE
                    retryInternet.visibility = VISIBLE
                }
            }, 1000)
        }

        // Taps on the fullscreen video go through the same buffering check as inline taps.
        exoVideoViewFs?.let {
            it.setOnClickListener {
                exoVideoViewClicked()
            }
        }
        alertDialog!!.setOnCancelListener {
            exitFullScreen()
        }
        closeButton.setOnClickListener {
            exitFullScreen()
        }
        exitButton.setOnClickListener {
            exitFullScreen()

        }
        backButton.setOnClickListener {
            exitFullScreen()
        }
        dialogBuilder.setOnCancelListener { exitFullScreen() }
        // Reverses the fullscreen move: detaches the fullscreen view, reattaches the inline one,
        // and calls resumePlayer if manualPlay is set.
        alertDialog!!.setOnDismissListener {
            exitFullScreen()
            Log.e(tag, "Dialog Dismissed")
            exoVideoViewFs?.player = null
            findViewById<PlayerView>(R.id.exoVideoView)?.player = exoPlayer
            if (manualPlay) resumePlayer()
        }
        // Shows the remaining time at once instead of waiting for the next one-second tick.
        du_rem.text = remainingTime
        alertDialog!!.show()
        exoVideoViewFs?.showController()
        Log.d(tag, "exoPlayer.playbackState " + exoPlayer.playbackState)
        // Right after showing, displays the spinner while waiting for data, or otherwise the
        // button that matches the user's last play or pause.
        if ((exoPlayer.playWhenReady && exoPlayer.playbackState == Player.STATE_IDLE)
            || exoPlayer.playbackState == Player.STATE_BUFFERING
        ) showProgress()
        else {
            if (manualPlay) showPauseView()
            if (manualPause) showPlayView()
        }
    }


    /**
     * Returns duration minus position as "-MM:SS". A non-positive duration counts as 0, and a
     * non-positive player position falls back to currentPosition. Whole hours are dropped from the
     * minutes. Example: duration 185000 ms and position 60000 ms leave 125000 ms, which is 2
     * minutes and 5 seconds, "-02:05"; 3725000 ms also gives "-02:05".
     */
    val remainingTime: String
        get() {
            val t = (if (exoPlayer.duration > 0) exoPlayer.duration else 0L) -
                    (if (exoPlayer.currentPosition > 0) exoPlayer.currentPosition else currentPosition)
            val mins = TimeUnit.MILLISECONDS.toMinutes(t) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(t)
            )
            val sec = TimeUnit.MILLISECONDS.toSeconds(t) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(t)
            )
            // Negative seconds, from a position past the known duration, are shown as 00.
            val TimeString =
                String.format("%02d:%02d", mins, if (sec.toInt() < 0) 0L else sec)
            return "-$TimeString"
        }

    /**
     * Does nothing unless the dialog is showing. Otherwise it sets the replay button's image,
     * clickability and enabled state from enablePlayIcon.
     */
    private fun enablePlayRetryIcon() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            Log.e(tag, "alert play icon enabled")
            if (enablePlayIcon) {
                playButton.setImageResource(R.drawable.replay_button_dsw)
                playButton.isClickable = true
                playButton.isEnabled = true
            } else {
                playButton.setImageResource(R.drawable.replay_button_disabled_dsw)
                playButton.isClickable = false
                playButton.isEnabled = false

            }
        }
    }

    /**
     * This and hideInternetError do nothing outside fullscreen, because the internet error views
     * exist only in the dialog.
     */
    fun showInternetError() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            internetDisconnected.visibility = VISIBLE
            retryProgressBar.visibility = GONE
            retryInternet.visibility = VISIBLE
        }
    }

    fun hideInternetError() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            internetDisconnected.visibility = GONE
            retryProgressBar.visibility = GONE
        }
    }

    /**
     * Requires alertDialog to be set. Dismissing fires the dismiss listener set in
     * showFullScreenDialog, which moves the player back to the inline view. A pending error is
     * reported again with a null message.
     */
    private fun exitFullScreen() {
        isFullscreenVideo = false;
        callback.alertDialogDismissed()
        alertDialog!!.dismiss()
        Log.e(tag, "Dialog Exit")
        if (playerError) callback.onVideoPlayError(null)
    }


    /**
     * Completion layout in the dialog: play button shown, spinner and pause hidden, preview card,
     * replay and close buttons visible. Clearing manualPlay keeps dismissal from resuming
     * playback.
     */
    private fun onVideoPlayCompleted() {
        Log.e(tag, "Video Dialog Completed")
        exoPlay.visibility = VISIBLE
        progressBarImageFs.visibility = GONE
        exoPause.visibility = GONE
        imageCard.visibility = VISIBLE
        playButton.visibility = VISIBLE
        closeButton.visibility = VISIBLE
        manualPlay = false

    }

    /**
     * Overlay after an end in fullscreen. A count of 1 reads "replay left", while 0 or more than 1
     * reads "replays left", and a negative count hides the counter. The replay button is shown
     * disabled.
     */
    private fun disableVideo() {
        Log.e(tag, "Disabled video")
        imageCard.visibility = VISIBLE
        replayCountContainer.visibility = VISIBLE
        if (replayCount <= 1 && replayCount != 0) replayLeft.text = "replay left"
        else replayLeft.text = "replays left"
        if (replayCount >= 0) replayCountContainer.visibility = VISIBLE
        else replayCountContainer.visibility = GONE
        replayCountTv.text = replayCount.toString()
        replayCountTv.visibility = VISIBLE
        playButton.visibility = VISIBLE
        playButton.setImageResource(R.drawable.replay_button_disabled_dsw)
        playButton.isClickable = false
        playButton.isEnabled = false
        imageCard.isEnabled = false
    }

    fun enablePlay() {
        enablePlayIcon = true
    }

    /**
     * Number of replays allowed; read and decremented at each end of playback.
     */
    fun setReplayCount(size: Int) {
        this.replayCount = size
    }

    /**
     * Blocks input on the video surface, the play and pause buttons and the fullscreen and exit
     * buttons of both views, and shows the spinner.
     */
    fun disableVideoPlayer() {
        Log.e(tag, "Player disabled")
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.isClickable = false
            exoVideoViewFs?.isEnabled = false
            exoPlay.isClickable = false
            exoPause.isClickable = false
            exitButton.isClickable = false
            exitButton.isEnabled = false
        }
        findViewById<PlayerView>(R.id.exoVideoView).isClickable = false
        findViewById<PlayerView>(R.id.exoVideoView).isEnabled = false
        findViewById<ImageButton>(R.id.exo_play_view).isClickable = false
        findViewById<ImageButton>(R.id.exo_pause_view).isClickable = false
        findViewById<ImageButton>(R.id.exo_fullscreen_button).isClickable = false
        findViewById<ImageButton>(R.id.exo_fullscreen_button).isEnabled = false
        showProgress()
    }

    /**
     * Besides restoring input, refreshes the replay button and swaps the spinner for the pause
     * button. With an error pending, it retries through playVideoAfterError.
     */
    fun enableVideoPlayer() {
        Log.e(tag, "Player enabled")
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.isClickable = true
            exoVideoViewFs?.isEnabled = true
            exoPlay.isClickable = true
            exoPause.isClickable = true
            exitButton.isClickable = true
            exitButton.isEnabled = true
        }
        findViewById<PlayerView>(R.id.exoVideoView).isClickable = true
        findViewById<PlayerView>(R.id.exoVideoView).isEnabled = true
        findViewById<ImageButton>(R.id.exo_play_view).isClickable = true
        findViewById<ImageButton>(R.id.exo_pause_view).isClickable = true
        findViewById<ImageButton>(R.id.exo_fullscreen_button).isClickable = true
        findViewById<ImageButton>(R.id.exo_fullscreen_button).isEnabled = true
        enablePlayRetryIcon()
        hideProgress()
        if (playerError) playVideoAfterError()
    }

    /**
     * Both are thin wrappers; hiding the spinner means showing the pause button in its place.
     */
    private fun showProgress() {
        Log.e(tag, "showProgress")
        showProgressView()
    }

    private fun hideProgress() {
        Log.e(tag, "hideProgress")
        showPauseView()
    }

    /**
     * Host lifecycle hook. It reattaches the player to whichever view is showing, then
     * resumePlayer restores the user's last choice.
     */
    fun onResume() {

        Log.d(tag, "onResume")
        if (isPaused) {
            isPaused = false
            if (alertDialog != null && alertDialog!!.isShowing) {
                exoVideoViewFs?.player = exoPlayer
            } else {
                findViewById<PlayerView>(R.id.exoVideoView)
                    .player = exoPlayer
            }
            Log.e(tag, "Player Resumed")
            resumePlayer()
        }
    }

    /**
     * manualPause is checked first; with neither flag set, nothing is called.
     */
    private fun resumePlayer() {
        if (manualPause) {
            ExoPlayerSingleton.onPause()
            Log.e(tag, "Player Paused ")
        } else if (manualPlay) {
            ExoPlayerSingleton.onResume()
            Log.e(tag, "Player Started ")
        }

    }


    /**
     * Detaches the player from the visible view and pauses it through the singleton. isPaused is
     * set so onResume knows to undo this.
     */
    fun onPause() {

        Log.d(tag, "onPause")
        isPaused = true
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.setPlayer(null)
        } else {
            findViewById<PlayerView>(R.id.exoVideoView).setPlayer(
                null
            )
        }
        ExoPlayerSingleton.onPause()
        Log.e(tag, "Player Paused - ")

    }

    /**
     * Puts this view in the manual-pause state without detaching it from a view: updates the
     * buttons, notifies the host and asks the singleton to drop this view. exoPause exists only
     * after fullscreen was opened, hence the isInitialized check.
     */
    fun onPauseOther() {

        Log.d(tag, "onPause")
        Log.e("Exoplayer", "PAUSE")
        if (this::exoPause.isInitialized) exoPause.contentDescription =
            context.getString(R.string.pause_icon)
        callback.pauseVideo()
        showPlayView()
        manualPlay = false
        manualPause = true
        ExoPlayerSingleton.removeSimpleExoplayer(this)
        Log.e(tag, "Player Paused")

    }

    /**
     * Stops the one-second loop and the buffering timer, then closes the dialog. The dismiss
     * listener is cleared first, so dismissing does not move the player back or call resumePlayer.
     */
    fun onDestroy() {

        Log.e(tag, "Player Destroyed")
        mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar)
        removeTimerBuffering()
        alertDialog?.setOnDismissListener(null)
        alertDialog?.dismiss()
        ExoPlayerSingleton.onDestroy()
        mediaSource = null

    }

    /**
     * This and the next two methods each leave exactly one of the play button, pause button and
     * spinner visible: on the inline view always, and on the dialog's views too while it shows.
     */
    private fun showPlayView() {
        Log.d(tag, "showPlayView")
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoPlay.visibility = VISIBLE
            progressBarImageFs.visibility = GONE
            exoPause.visibility = GONE
        }
        findViewById<ImageButton>(R.id.exo_play_view).visibility = VISIBLE
        findViewById<ImageButton>(R.id.exo_pause_view).visibility = GONE
        findViewById<ProgressBar>(R.id.progressBarImage).visibility = GONE
    }

    private fun showPauseView() {
        Log.d(tag, "showPauseView")
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoPlay.visibility = GONE
            progressBarImageFs.visibility = GONE
            exoPause.visibility = VISIBLE
        }
        findViewById<ImageButton>(R.id.exo_play_view).visibility = GONE
        findViewById<ImageButton>(R.id.exo_pause_view).visibility = VISIBLE
        findViewById<ProgressBar>(R.id.progressBarImage).visibility = GONE
    }

    private fun showProgressView() {
        Log.d(tag, "showProgressView")
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoPlay.visibility = GONE
            progressBarImageFs.visibility = VISIBLE
            exoPause.visibility = GONE
        }
        findViewById<ImageButton>(R.id.exo_play_view).visibility = GONE
        findViewById<ImageButton>(R.id.exo_pause_view).visibility = GONE
        findViewById<ProgressBar>(R.id.progressBarImage).visibility = VISIBLE
    }

    /**
     * Main-looper handler that holds the buffering timer.
     */
    private val bufferHandler = Handler(Looper.getMainLooper())
    private val bufferRunnable = Runnable {
        Session.mInstance?.calculateInternetSpeed()
    }

    // Re-measures the connection speed if buffering lasts for 12 seconds
    private fun startTimerBuffering() {
        removeTimerBuffering()
        bufferHandler.postDelayed(bufferRunnable, 12000L)
    }

    private fun removeTimerBuffering() {
        bufferHandler.removeCallbacks(bufferRunnable)
    }

    /**
     * Detaches the player from both views; called at the end of playback.
     */
    fun removeSimpleExoPlayer() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.player = null
        }
        findViewById<PlayerView>(R.id.exoVideoView)?.player = null
    }

    /**
     * Attaches the player only to the view on screen: the fullscreen one while the dialog shows,
     * otherwise the inline one.
     */
    private fun setSimpleExoPlayer() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.player = exoPlayer
        } else {
            findViewById<PlayerView>(R.id.exoVideoView)?.player = exoPlayer
        }
    }

    /**
     * Stores the flag for later dialogs and sets both slow-connection views; the fullscreen one is
     * skipped while it is null.
     */
    fun slowInternet(isSlow: Boolean) {
        isSlowInternet = isSlow
        findViewById<LinearLayout>(R.id.slowInternet)?.visibility = if (isSlow) VISIBLE else GONE
        slowInternetView?.visibility = if (isSlow) VISIBLE else GONE
    }

    /**
     * Removes any pending tick first, so repeated calls do not start parallel loops. The first
     * tick runs on the next main-looper pass.
     */
    private fun startProgress() {
        mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar)
        mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0)
    }

    val mSeekbarUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Refreshes the remaining-time text every second on the inline view and, while the dialog
     * shows, on the fullscreen one. It reposts itself indefinitely; only onDestroy and
     * startProgress remove it.
     */
    private val mUpdateSeekbar: Runnable = object : Runnable {
        override fun run() {
            val remaining = remainingTime
            findViewById<TextView>(R.id.exoDuration).text = remaining
            if (alertDialog != null && alertDialog!!.isShowing) du_rem.text = remaining
            mSeekbarUpdateHandler.postDelayed(this, 1000)
        }
    }

}
