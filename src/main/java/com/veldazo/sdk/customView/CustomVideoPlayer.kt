/*
 * Wraps the shared ExoPlayerSingleton.exoPlayer in an inline player view and an optional
 * full-screen dialog, and keeps their controls, subtitles, remaining-time label and replay screen
 * in step with playback. The host picks a source with setUrl (or swaps it with changeVideoURL) and
 * starts playback through playPauseVideo or playVideo. It hears back through the Callback
 * interface and forwards lifecycle calls to onPause, onResume and onDestroy. Player state changes
 * and errors arrive through the Player.EventListener overrides, which switch the play, pause and
 * progress icons and track replays and errors. The manualPlay and manualPause flags record what
 * the user last asked for, and resume and dialog paths read them to decide whether to restart
 * playback. Two main-looper handlers run side timers: one refreshes the remaining time every
 * second, the other re-measures connection speed after 12 seconds of continuous buffering.
 */
package com.veldazo.sdk.customView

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
import android.util.TypedValue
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
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.customView.ExoPlayerSingleton.exoPlayer
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import kotlinx.android.synthetic.main.video_player.view.*

import java.util.concurrent.TimeUnit

/**
 * One player instance is moved between exoVideoView and exoVideoViewFs. Code that touches
 * dialog-only views first checks alertDialog!!.isShowing, because those lateinit fields are only
 * assigned once the full-screen dialog has been built.
 */
class CustomVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr),
        View.OnClickListener,
        Player.EventListener {
    private lateinit var slowConnectionMsgFs: LinearLayout
    private lateinit var internetDisconnected: LinearLayout
    /**
     * manualPause and manualPause are always set as opposite pairs by the click handlers.
     * resumePlayer tests manualPause first, so a pause request wins if both were ever true.
     */
    private var manualPause = false
    private var manualPlay = false
    /**
     * Set only by enablePlay(). When true, playVideo reuses the existing mediaSource instead of
     * rebuilding it from urlPath, and enablePlayRetryIcon turns the replay button on.
     */
    private var enablePlayIcon = false
    /**
     * Set by setReplayCount. Each STATE_ENDED lowers it by one, but never below zero, and the new
     * value is passed to callback.onVideoPlayCompleted.
     */
    private var replayCount = 0
    private lateinit var closeButton: ImageView
    private lateinit var exitButton: ImageButton
    private lateinit var exoPlay: ImageView
    private lateinit var exoPause: ImageView
    private var exoVideoViewFs: PlayerView? = null
    private lateinit var progressBarImageFs: ProgressBar
    private lateinit var backButton: ImageView
    private lateinit var playButton: ImageView
    lateinit var imageCard: ConstraintLayout
    /**
     * Set when STATE_ENDED arrives. The next onPlayerStateChanged call clears it, turns
     * keepScreenOn off and returns without handling that state.
     */
    var playEnded: Boolean = false
    private var slowInternetView: LinearLayout? = null
    private lateinit var previewImage: ImageView
    private lateinit var retryInternet: TextView
    private lateinit var retryProgressBar: ProgressBar
    /**
     * Copied into the dialog by showFullScreenDialog through slowInternet(isSlowInternet), so the
     * full-screen view opens with the same banner state.
     */
    var isSlowInternet= false
    /**
     * Gates the full-screen button in onClick. While it is false, the button does nothing.
     */
    var isFullScreen= true
    /**
     * One flag drives subtitle visibility and caption icons for both the inline and the
     * full-screen view. Either subtitle container toggles it.
     */
    var isShowSubtitle= true
    private var replayCountContainer: LinearLayout? = null
    private var replayCountTv: TextView? = null
    private lateinit var replayLeft: TextView
    /**
     * Assigned only in showFullScreenDialog. mUpdateSeekbar writes to it only while the dialog is
     * showing.
     */
    private lateinit var du_rem: TextView

    lateinit var callback: Callback
    private var language: String? = null
    /**
     * A null or empty value hides both subtitle containers in showHideSubtitle. Any non-null value
     * makes changeVideoURL merge a subtitle source into the media.
     */
    var subtitleUrl: String? = null
    var imagePreviewLocalPath: String? = null

    /**
     * Set by onPause, so onResume only reattaches the player and resumes after a real pause.
     */
    private var isPaused = false
    /**
     * Set by onPlayerError for errors that are not silently retried. While it is true, play
     * actions go through playVideoAfterError, changeVideoURL does nothing, and exitFullScreen
     * reports the error to the callback with a null message.
     */
    private var playerError = false
    /**
     * Allows one silent decoder retry in onPlayerError. STATE_READY clears it, so a later decoder
     * failure gets one more retry.
     */
    private var decoderRetried = false
    /**
     * True from the start of showFullScreenDialog until exitFullScreen. showHideSubtitle only
     * touches subtitleContainerFs and captionIconFs while it is set, because those lateinit views
     * are assigned only in the dialog.
     */
    var isFullscreenVideo = false

    /**
     * Built by setUrl, changeVideoURL or playVideo. playPauseVideo and playVideo dereference it
     * with !!, so a source must be set before playback starts.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Start position handed to setURIPlayVideo and the fallback position for getRemainingTime. It
     * is reset to 0 on STATE_ENDED and saved when the user pauses in full screen.
     */
    var currentPosition: Long = 0
    private val tag = CustomVideoPlayer::class.java.simpleName
    /**
     * Read by playVideo when enablePlayIcon is false. It must have been set by setUrl or
     * changeVideoURL before that call.
     */
    private lateinit var urlPath: Uri
    private lateinit var subtitleContainerFs: LinearLayout
    private lateinit var captionIconFs: AppCompatImageView

    /**
     * Runs mUpdateSeekbar on the main thread. onDestroy removes its callbacks.
     */
    val mSeekbarUpdateHandler = Handler(Looper.getMainLooper())
    private val bufferHandler = Handler(Looper.getMainLooper())
    private lateinit var exoProgress: DefaultTimeBar

    // Re-measures the connection speed when buffering lasts too long
    private val bufferRunnable = Runnable {
        Session.mInstance?.calculateInternetSpeed()
    }

    /**
     * Re-posts itself every 1000 ms, so it runs until its callbacks are removed. It writes the
     * same "-mm:ss" text to the inline duration view, and to the dialog's duration view while the
     * dialog is showing.
     */
    private val mUpdateSeekbar: Runnable = object : Runnable {
        override fun run() {
            val time = getRemainingTime()
            exoDuration.text = time
            if (alertDialog != null && alertDialog!!.isShowing) {
                du_rem.text = time
            }
            // startProgress removes pending runs before posting, so repeated play calls keep a
            // single one-second loop instead of stacking several.
            mSeekbarUpdateHandler.postDelayed(this, 1000)
        }
    }

    /**
     * callback is lateinit and called without checks from clicks, player events and
     * exitFullScreen, so the host must assign it before any of these can fire.
     */
    interface Callback {
        fun onVideoPlayCompleted(replayCount: Int)
        fun onVideoPlayError(message: String?)
        fun alertDialogOpened()
        fun alertDialogDismissed()
        fun retryInternet()
        fun playVideo()
        fun pauseVideo()
    }

    /**
     * Inflates the inline layout into this view, then wires its click targets to onClick and
     * applies the caption style.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.video_player, this, true)
        exo_fullscreen_button.setOnClickListener(this)
        exoVideoView.subtitleView?.setStyle(getCaptionStyle())
        exoVideoView.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        // Padding is in pixels, not dp. The full-screen view uses 86 instead of 66 at the bottom.
        exoVideoView.subtitleView?.setPadding(132, 0, 132, 66)
        exoVideoView.setOnClickListener(this)
        exo_play_view.setOnClickListener(this)
        exo_pause_view.setOnClickListener(this)
        // Returning true consumes every touch on the time bar, so the user cannot drag it to seek.
        exo_progress.setOnTouchListener { _, _ ->
            true
        }
        subtitleContainer.setOnClickListener(this)
        // subtitleUrl is still null here, so this hides the inline subtitle container until
        // setSubtitle supplies a URL.
        showHideSubtitle()
    }


    /**
     * White text on a transparent background, a window color from the subtitle_iap resource, a
     * drop-shadow edge with a transparent edge color, and the default typeface (null).
     */
    private fun getCaptionStyle(): CaptionStyleCompat {
        return CaptionStyleCompat(
            Color.WHITE,
            Color.TRANSPARENT,
            ContextCompat.getColor(context, R.color.subtitle_iap),
            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
            Color.TRANSPARENT,
            null
        )
    }

    /**
     * Shows or hides the inline slow-connection view, and the dialog's copy when the dialog has
     * been built.
     */
    fun slowInternet(isSlow: Boolean) {
        isSlowInternet = isSlow
        slowInternet.visibility = if (isSlow) View.VISIBLE else View.GONE
        slowInternetView?.visibility = if (isSlow) View.VISIBLE else View.GONE
    }

    /**
     * Subtracts position from duration and formats minutes and seconds; hours are dropped. For
     * example, 95,500 − 30,000 = 65,500 ms gives min 1 and sec 65 − 60 = 5, so "-01:05". For
     * 3,725,000 ms, min is 62 − 60 = 2, giving "-02:05". An unknown duration counts as 0. If the
     * player reports position 0, the stored currentPosition is used instead.
     */
    fun getRemainingTime(): String {
        val duration = if (exoPlayer.duration > 0) exoPlayer.duration else 0
        val current: Long = if (exoPlayer.currentPosition > 0) exoPlayer.currentPosition else currentPosition
        var m: Long = duration - current

        var min = TimeUnit.MILLISECONDS.toMinutes(m) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(m))
        var sec = TimeUnit.MILLISECONDS.toSeconds(m) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(m))


        // A position past the duration makes the difference negative. For example, duration 0 and
        // position 5,000 give sec −5, which is clamped to 0.
        if (sec.toInt() < 0) {
            sec = "00".toLong()
        }
        val time = String.format("%02d:%02d", min, sec)

        return "-$time"

    }

    /**
     * Removing before posting keeps exactly one update loop alive. The zero delay refreshes the
     * label right away rather than after a second.
     */
    private fun startProgress() {

        mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar)
        mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0)
    }

    /**
     * Shows the pause icon and records a play request before loading. After an error it
     * re-prepares the existing source in place. Otherwise it hands mediaSource, currentPosition
     * and subtitleUrl to ExoPlayerSingleton.setURIPlayVideo, attaches the player to whichever view
     * is on screen, and restarts the time loop.
     */
    fun playPauseVideo() {
        // play video
        Log.e(tag, "EXO PLAY")
        callback.playVideo()
        exo_pause_view.contentDescription = context.getString(R.string.play_icon)
        showPauseView()
        manualPlay = true
        manualPause = false
        if (playerError) {
            playVideoAfterError()
            return
        }

        ExoPlayerSingleton.setURIPlayVideo(mediaSource!!, currentPosition, this, this, subtitleUrl)

        setSimpleExoPlayer()
        startProgress()
        showHideSubtitle()
    }

    /**
     * Dispatches on view id. A null view gives a null id, which matches no branch.
     */
    override fun onClick(view: View?) {

        val id = if (view == null) null else view.id
        if (id == R.id.subtitleContainer) {
            isShowSubtitle = !isShowSubtitle
            showHideSubtitle()
        } else if (id == R.id.exo_fullscreen_button) {
            if (isFullScreen) {
                // The inline view lets go of the shared player before the dialog takes it; the
                // dismiss listener in showFullScreenDialog gives it back.
                exoVideoView.player = null
                callback.alertDialogOpened()
                showFullScreenDialog()
            }
        } else if (id == R.id.exo_play_view) {
            Log.e(tag, "EXO PLAY")
            callback.playVideo()
            exo_pause_view.contentDescription = context.getString(R.string.play_icon)
            val player = exoVideoView.player
            // playWhenReady is set on whatever player the inline view holds before the error
            // check. After an error, playVideoAfterError then re-prepares and seeks.
            player?.playWhenReady = true
            showPauseView()
            manualPlay = true
            manualPause = false
            if (playerError) {
                playVideoAfterError()
                return
            }
            startProgress()
        } else if (id == R.id.exo_pause_view) {
            Log.e(tag, "EXO PAUSE")
            exo_pause_view.contentDescription = context.getString(R.string.pause_icon)
            showPlayView()
            manualPlay = false
            manualPause = true
            val player = exoVideoView.player
            player?.playWhenReady = false
            // Pausing pins the controller open with a long timeout so the play button stays
            // reachable.
            showController()
        } else if (id == R.id.exoVideoView) {
            exoVideoViewClicked()
        }
    }

    /**
     * Container visibility follows whether a subtitle URL exists. Subtitle-view visibility and
     * caption icon follow isShowSubtitle, for the inline view and, in full screen, also for the
     * dialog view.
     */
    private fun showHideSubtitle() {
        if (subtitleUrl == null || subtitleUrl!!.isEmpty()) {
            if (isFullscreenVideo) {
                subtitleContainerFs.visibility = View.GONE
            }
            subtitleContainer.visibility = View.GONE
        } else {
            if (isFullscreenVideo) {
                subtitleContainerFs.visibility = View.VISIBLE
            }
            subtitleContainer.visibility = View.VISIBLE
        }

        if (isFullscreenVideo) {
            if (isShowSubtitle) {
                exoVideoViewFs?.subtitleView?.visibility = View.VISIBLE
                captionIconFs.setImageDrawable(context.resources.getDrawable(R.drawable.ic_caption_on))
            } else {
                exoVideoViewFs?.subtitleView?.visibility = View.GONE
                captionIconFs.setImageDrawable(context.resources.getDrawable(R.drawable.ic_caption_off))
            }
        }
        if (isShowSubtitle) {
            exoVideoView?.subtitleView?.visibility = View.VISIBLE
            subtitleIcon.setImageDrawable(context.resources.getDrawable(R.drawable.ic_caption_on))
        } else {
            exoVideoView?.subtitleView?.visibility = View.GONE
            subtitleIcon.setImageDrawable(context.resources.getDrawable(R.drawable.ic_caption_off))
        }
    }

    fun setUrl(sourcePath: Array<Uri>) {

    }

    /**
     * Replaces the source while keeping position and play/pause state. Nothing happens after an
     * error, or once the player reports 100% buffered. Order matters: the position and
     * playWhenReady are read before prepare() resets them, and seekTo is applied after prepare.
     */
    fun changeVideoURL(sourcePath: Uri) {
        if (!playerError && exoPlayer.bufferedPercentage != 100) {
            val mPosition: Long = exoPlayer.currentPosition
            val play = exoPlayer.playWhenReady


            mediaSource = null
            // The listener is detached while the source is replaced, and re-added only after
            // prepare, playWhenReady and seekTo have been issued.
            exoPlayer.removeListener(this)
            urlPath = sourcePath
            mediaSource = buildMediaSource(sourcePath)

            if (subtitleUrl != null) {
                // The subtitle track is merged as a second source alongside the media.
                exoPlayer.setMediaSource(MergingMediaSource(mediaSource!!, ExoPlayerSingleton.getSubtitleSource(subtitleUrl)))
            } else {
                exoPlayer.setMediaSource(mediaSource!!)
            }

            exoPlayer.prepare()
            exoPlayer.playWhenReady = if (play && !playerError) true else false
            exoPlayer.seekTo(mPosition)
            exoPlayer.addListener(this)
            showHideSubtitle()
        }
    }


    /**
     * Recovers from a player error without rebuilding the source. It keeps the current position,
     * re-prepares, plays, and seeks back to that position. Clearing playerError last lets later
     * play clicks take the normal path.
     */
    fun playVideoAfterError() {

        Log.e(tag, "EXO PLAY AFTER ERROR")
        val m = ExoPlayerSingleton.exoPlayer.currentPosition
        showProgress()
        manualPlay = true
        manualPause = false
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        startProgress()
        exoPlayer.seekTo(m)
        playerError = false
        showHideSubtitle()
        Log.e(tag, "EXO PLAYING AFTER ERROR")

    }


    /**
     * Used by the dialog's replay button. The source is rebuilt from urlPath unless enablePlay()
     * was called, and the controller is shown if the player is buffering or idle.
     */
    fun playVideo() {
        showProgress()
        manualPlay = true

        if (!enablePlayIcon) {
            mediaSource = buildMediaSource(urlPath)
        }
        ExoPlayerSingleton.setURIPlayVideo(mediaSource!!, currentPosition, this, this, subtitleUrl)
        setSimpleExoPlayer()
        exoVideoViewClicked()
        startProgress()
        showHideSubtitle()
    }

    /**
     * Window 0 at position 0, so the next play starts from the beginning.
     */
    private fun seekToZero() {
        exoPlayer.seekTo(0, 0)
    }

    /**
     * Picks the source type by substring of the last path segment, checked in order. "clip.mp4"
     * becomes a cached progressive source, "master.m3u8" becomes HLS, and anything else, such as
     * "manifest.mpd", becomes DASH. Because mp3/mp4 is tested first, "stream_mp4.m3u8" is treated
     * as progressive. A URI without a path segment makes !! throw.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val userAgent = context.getString(R.string.app_name)
        return when {
            uri.lastPathSegment!!.contains("mp3") || uri.lastPathSegment!!.contains("mp4") -> buildCacheVideo(uri)
            uri.lastPathSegment!!.contains("m3u8") -> HlsMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(getMediaItem(uri))
            else -> DashMediaSource.Factory(DefaultDashChunkSource.Factory(DefaultHttpDataSourceFactory("ua",
                    DefaultBandwidthMeter.Builder(context).build())), DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(getMediaItem(uri))
        }
    }

    private fun getMediaItem(uri: Uri): MediaItem {
        return MediaItem.Builder().setUri(uri).build()
    }

    /**
     * Progressive media is read through ExoPlayerSingleton.simpleCache, falling back to HTTP with
     * the app name as user agent.
     */
    private fun buildCacheVideo(uri: Uri): ProgressiveMediaSource {
        val cacheDataSourceFactory = CacheDataSourceFactory(ExoPlayerSingleton.simpleCache,
                DefaultHttpDataSourceFactory(context.getString(R.string.app_name)))
        return ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(getMediaItem(uri))
    }

    /**
     * Only builds the source; nothing plays until playPauseVideo or playVideo.
     */
    fun setUrl(sourcePath: Uri) {
        Log.e(tag, "Play Video Url:$sourcePath")
        urlPath = sourcePath
        mediaSource = buildMediaSource(sourcePath)
    }

    fun setSubtitle(captionPath: String) {
        Log.e(tag, "Play subtitle Url:$captionPath")
        this.subtitleUrl = captionPath
        showHideSubtitle()
    }

    fun setLanguage(language: String) {
        Log.e(tag, "Play language :$language")
        this.language = language
    }

    /**
     * Maps player states to icons, controller visibility and keepScreenOn. The buffering timer is
     * restarted or cancelled after the switch.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playEnded) {
            playEnded = false
            exoVideoView.keepScreenOn = false
            exoVideoViewFs?.keepScreenOn = false
            return
        }
        if (playbackState == Player.STATE_ENDED)
            playEnded = true


        when (playbackState) {
            Player.STATE_READY -> {
                Log.e(tag, "ExoPlayer READY->$playbackState")
                hideController()
                // hideProgress actually shows the pause icon, so a ready, playing player shows
                // pause. A ready player paused by the user shows play instead.
                if (exoPlayer.playWhenReady) {
                    hideProgress()
                } else if (manualPause) {
                    hideProgress()
                    showPlayView()
                }
                exoVideoView.keepScreenOn = true
                exoVideoViewFs?.keepScreenOn = true
                playEnded = false
                decoderRetried = false
            }
            Player.STATE_BUFFERING -> {
                Log.e(tag, "ExoPlayer BUFFERING->$playbackState")
                showController()
                showProgress()
                playEnded = false
                exoVideoView.keepScreenOn = true
                exoVideoViewFs?.keepScreenOn = true
            }
            // On completion: one replay is used up. If in full screen, the disabled replay card
            // and completion controls appear. Then flags are reset, the player is paused and
            // rewound, the host gets the remaining replay count, and the player is detached from
            // the views.
            Player.STATE_ENDED -> {

                Log.e(tag + "ExoPlayer ENDED->", "$playbackState")
                subtractReplayCount()
                if (alertDialog != null && alertDialog!!.isShowing) {
                    disableVideo()
                    onVideoPlayCompleted()
                }
                manualPlay = false
                manualPause = false
                exoPlayer.playWhenReady = false
                currentPosition = 0
                seekToZero()
                callback.onVideoPlayCompleted(replayCount)
                exoVideoView.keepScreenOn = false
                exoVideoViewFs?.keepScreenOn = false
                removeSimpleExoPlayer()
            }
            Player.STATE_IDLE -> {
                playEnded = false
                exoVideoViewClicked()
                // Idle with playWhenReady set, for example after an error, keeps the controller
                // visible.
                if (exoPlayer.playWhenReady) {
                    showController()
                }
                Log.e(tag, "ExoPlayer IDLE->$playbackState")
                exoVideoView.keepScreenOn = false
                exoVideoViewFs?.keepScreenOn = false
            }
        }

        // The timer is only adjusted while a connection exists. Each new BUFFERING restarts the
        // 12-second window, and any other state cancels it. For example, buffering at 0 ms
        // followed by READY at 5,000 ms never triggers a speed check.
        if (NetworkUtil.getConnectivityStatus(context)) {
            if (playbackState == Player.STATE_BUFFERING) {
                startTimerBuffering()
            } else {
                removeTimerBuffering()
            }
        }

    }


    /**
     * Keeps the controller up: auto-show on, no hide on touch, and a 100,000 ms timeout. The
     * dialog view is updated only while the dialog is showing.
     */
    private fun showController() {
        Log.e(tag, "Controller shown")

        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.controllerAutoShow = true
            exoVideoViewFs?.controllerHideOnTouch = false
            exoVideoViewFs?.controllerShowTimeoutMs = 100000
            exoVideoViewFs?.showController()
        }
        exoVideoView.controllerAutoShow = true
        exoVideoView.controllerHideOnTouch = false
        exoVideoView.controllerShowTimeoutMs = 100000
        exoVideoView.showController()

    }

    /**
     * Restores normal behaviour: hide on touch and a 5,000 ms timeout, on the inline view and,
     * when showing, the dialog view.
     */
    private fun hideController() {
        Log.e(tag, "Controller hidden")

        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.controllerAutoShow = false
            exoVideoViewFs?.controllerHideOnTouch = true
            exoVideoViewFs?.controllerShowTimeoutMs = 5000
            exoVideoViewFs?.hideController()
        }

        exoVideoView.controllerAutoShow = false
        exoVideoView.controllerHideOnTouch = true
        exoVideoView.controllerShowTimeoutMs = 5000
        exoVideoView.hideController()
    }

    private fun subtractReplayCount() {
        if (replayCount > 0) {
            replayCount--
        }
    }

    /**
     * Logs the error category first. The recovery decision follows below.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> Log.e(tag, "error -> TYPE_SOURCE")
            ExoPlaybackException.TYPE_RENDERER -> Log.e(tag, "error -> TYPE_RENDERER")
            ExoPlaybackException.TYPE_UNEXPECTED -> Log.e(tag, "error -> TYPE_UNEXPECTED")
            ExoPlaybackException.TYPE_REMOTE -> Log.e(tag, "error -> TYPE_REMOTE")
            4 -> Log.e(tag, "error -> TYPE_OUT_OF_MEMORY")
            5 -> Log.e(tag, "error -> TYPE_TIMEOUT")
        }

        Log.e(tag, "error ->$error")
        error.printStackTrace()
        // Decoder and video renderer failures are recognised by text in the exception string. They
        // are retried once until playback is ready again, without setting playerError or
        // notifying the callback.
        if (!decoderRetried && (error.toString().contains("MediaCodecVideoRenderer") || error.toString().contains("DecoderInitializationException"))) {
            decoderRetried = true
            Log.i(tag, "error suppressed :)")
            playVideoAfterError()
            return
        }

        // Any other error is reported to the host and leaves playerError set. The player is not
        // re-prepared here; the next play click, enableVideoPlayer, or a Player.STATE_IDLE refresh
        // of the controller leads back through playVideoAfterError.
        playerError = true
        callback.onVideoPlayError(error.message)
        exoPlayer.playWhenReady = true
        exoVideoViewClicked()
        Log.e(tag, "error ->$error")
        error.printStackTrace()

    }


    /**
     * The remaining listener overrides only log.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
        Log.e("isLoading ->", "" + isLoading)
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Log.e("reason ->", "" + reason)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        Log.e("repeatMode ->", "" + repeatMode)
    }

    override fun onSeekProcessed() {
        Log.e("Seekbar", "Processed")
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        Log.e("shuffleModeEnabled ->", "" + shuffleModeEnabled)
    }

    /**
     * Holds a MyDialog first, then the AlertDialog created from MyAlertDialog in
     * showFullScreenDialog. Its isShowing state decides throughout the class whether dialog views
     * are touched.
     */
    private var alertDialog: Dialog? = null

    /**
     * A dialog in which every listener setter, any key down or up (not only back), and back press
     * call exitFullScreen before the default behaviour.
     */
    inner class MyDialog : Dialog(context, android.R.style.Theme_Black_NoTitleBar) {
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
     * A full-screen builder. Its setOnDismissListener override runs exitFullScreen when the setter
     * itself is called, not on dismissal; the cancel override only logs.
     */
    inner class MyAlertDialog : AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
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
     * Builds and shows the full-screen copy of the player. It binds the dialog views, styles
     * subtitles, copies slow-connection and subtitle state, moves the shared player into the
     * dialog, wires the controls, then shows the dialog and picks the right play, pause or
     * progress icon.
     */
    private fun showFullScreenDialog() {
        isFullscreenVideo = true
        val rectangle = Rect()
        (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rectangle)
        alertDialog = MyDialog()
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        alertDialog!!.setCancelable(true)
        val dialogBuilder = MyAlertDialog()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.video_player_fs, null, false)

        exoPlay = dialogView.findViewById(R.id.exo_play_view)
        exoPause = dialogView.findViewById(R.id.exo_pause_view)
        exoVideoViewFs = dialogView.findViewById(R.id.exoVideoView)
        closeButton = dialogView.findViewById(R.id.closeButton)
        // The close and replay buttons start hidden. onVideoPlayCompleted and disableVideo reveal
        // them when playback ends.
        closeButton.visibility = View.GONE
        imageCard = dialogView.findViewById(R.id.imageCard)
        du_rem = dialogView.findViewById(R.id.exo_duration_view)
        internetDisconnected = dialogView.findViewById(R.id.internetDisconnected)
        slowConnectionMsgFs = dialogView.findViewById(R.id.slowConnectionMsgFs)
        slowInternetView = dialogView.findViewById(R.id.slowInternet)
        progressBarImageFs = dialogView.findViewById(R.id.progressBarImage)
        retryInternet = dialogView.findViewById(R.id.retryInternet)
        retryProgressBar = dialogView.findViewById(R.id.progressBarRetry)
        previewImage = dialogView.findViewById(R.id.previewImage)
        backButton = dialogView.findViewById(R.id.backButton)
        playButton = dialogView.findViewById(R.id.playButton)
        playButton.visibility = View.GONE
        replayCountContainer = dialogView.findViewById(R.id.replayCountContainer)
        exitButton = dialogView.findViewById(R.id.exit_fullscreen_button)
        subtitleContainerFs = dialogView.findViewById(R.id.subtitleContainer)
        captionIconFs = dialogView.findViewById(R.id.subtitleIcon)
        replayCountTv = dialogView.findViewById(R.id.replayCountTv)
        replayLeft = dialogView.findViewById(R.id.replayLeft)
        exoProgress = dialogView.findViewById(R.id.exo_progress)

        exoVideoViewFs?.subtitleView?.setStyle(getCaptionStyle())
        exoVideoViewFs?.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        exoVideoViewFs?.subtitleView?.setPadding(132, 0, 132, 86)


        imagePreviewLocalPath?.let {
            HelperFunctions.loadImageView(context, previewImage, it )
        }

        previewImage.setOnClickListener {

        }

        subtitleContainerFs.setOnClickListener {
            isShowSubtitle = !isShowSubtitle
            showHideSubtitle()
        }

        slowInternet(isSlowInternet)
        // The dialog's slow-connection message mirrors the inline one as it is right now.
        if (slowConnectionMsg.visibility == View.VISIBLE) slowConnectionMsgFs.visibility = View.VISIBLE


        exoProgress.setOnTouchListener { _, _ ->
            true
        }

        enablePlayRetryIcon()
        showHideSubtitle()
        exoVideoViewFs?.player = ExoPlayerSingleton.exoPlayer
        // Keeps the current position while the player changes views. Playback continues only if
        // the user had pressed play.
        exoPlayer.seekTo(0, exoPlayer.currentPosition)
        exoPlayer.playWhenReady = manualPlay

        dialogView.minimumWidth = (rectangle.width() * 1f).toInt()
        dialogView.minimumHeight = (rectangle.height() * 1f).toInt()
        dialogBuilder.setView(dialogView)
        // Replaces the MyDialog created above; from here on alertDialog is the builder's dialog.
        alertDialog = dialogBuilder.create()
        // Replay: hides the replay card and count, reloads and plays the video, then notifies the
        // host.
        playButton.setOnClickListener {
            playButton.contentDescription = context.resources.getString(R.string.play_icon)
            replayCountContainer!!.visibility = View.GONE
            imageCard.visibility = View.GONE
            playVideo()
            callback.playVideo()
            showHideSubtitle()
        }
        exoPlay.setOnClickListener {
            Log.e("Exoplayer", "PLAY")
            callback.playVideo()
            exo_pause_view.contentDescription = context.getString(R.string.play_icon)
            val player = exoVideoViewFs?.player
            player?.setPlayWhenReady(true)
            showPauseView()
            manualPlay = true
            manualPause = false
            if (playerError) {
                playVideoAfterError()
                return@setOnClickListener
            }

            showHideSubtitle()
        }


        // The position is saved before pausing so getRemainingTime and a later setURIPlayVideo
        // start from it.
        exoPause.setOnClickListener {
            currentPosition = exoPlayer.currentPosition
            Log.e("Exoplayer", "PAUSE")
            exoPause.contentDescription = context.getString(R.string.pause_icon)
            showPlayView()
            val player = exoVideoViewFs?.player
            player?.setPlayWhenReady(false)
            manualPlay = false
            manualPause = true
            showController()
            showHideSubtitle()
        }

        // Shows a spinner for one second, then checks connectivity. If connected, the host is
        // asked to retry and speed is re-measured. If not, the retry text comes back.
        retryInternet.setOnClickListener {
            retryInternet.visibility = View.GONE
            retryProgressBar.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                if (NetworkUtil.getConnectivityStatus(context)) {
                    callback.retryInternet()
                    Session.mInstance?.calculateInternetSpeed()
                } else {
                    retryProgressBar.visibility = View.GONE
                    retryInternet.visibility = View.VISIBLE
                }
            }, 1000)
        }

        exoVideoViewFs?.setOnClickListener {
            exoVideoViewClicked()
        }

        alertDialog?.setOnCancelListener {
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

        dialogBuilder.setOnCancelListener {
            exitFullScreen()
        }

        // On dismissal the shared player goes back to the inline view, and playback resumes only
        // if the user had last pressed play.
        alertDialog?.setOnDismissListener {
            exitFullScreen()
            Log.e(tag, "Dialog Dismissed")
            exoVideoViewFs?.player = null
            exoVideoView?.player = ExoPlayerSingleton.exoPlayer
            if (manualPlay) {
                resumePlayer()
            }
        }
        // Fills the remaining-time label before the first one-second tick.
        du_rem.text = getRemainingTime()
        alertDialog?.show()
        exoVideoViewFs?.showController()
        Log.d(tag, "exoPlayer.playbackState ${exoPlayer.playbackState}")
        // && binds tighter than ||, so progress shows when the player is idle with playWhenReady
        // set, or buffering in any case. Otherwise the icon follows the user's last play or pause
        // request.
        if (exoPlayer.playWhenReady && exoPlayer.playbackState == Player.STATE_IDLE
                || exoPlayer.playbackState == Player.STATE_BUFFERING)
            showProgress()
        else {
            if (manualPlay) showPauseView()
            if (manualPause) showPlayView()
        }
    }


    /**
     * Has an effect only while the dialog is showing. It enables the replay button after
     * enablePlay(), and otherwise shows it disabled.
     */
    private fun enablePlayRetryIcon() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            Log.e(tag, "alert play icon enabled")
            if (enablePlayIcon) {
                playButton.setImageResource(R.drawable.replay_button)
                playButton.isClickable = true
                playButton.isEnabled = true

            } else {
                playButton.setImageResource(R.drawable.replay_button_disabled)
                playButton.isClickable = false
                playButton.isEnabled = false
            }
        }


    }

    /**
     * Only the dialog shows the disconnected banner. While the dialog is closed, this does
     * nothing.
     */
    fun showInternetError() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            internetDisconnected.visibility = View.VISIBLE
            retryProgressBar.visibility = View.GONE
            retryInternet.visibility = View.VISIBLE
        }

    }

    fun hideInternetError() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            internetDisconnected.visibility = View.GONE
            retryProgressBar.visibility = View.GONE
        }
    }


    /**
     * Reached from the close, exit and back buttons, dialog cancel, and the dismiss listener, so
     * one close can run it more than once. A stored error is re-reported to the host with a null
     * message.
     */
    private fun exitFullScreen() {
        isFullscreenVideo = false
        callback.alertDialogDismissed()
        alertDialog?.dismiss()
        Log.e(tag, "Dialog Exit")
        if (playerError) {
            callback.onVideoPlayError(null)
        }
    }


    /**
     * Called only while the dialog is showing. It puts the dialog into its completed state, with
     * play icon, replay card, replay button and close button visible.
     */
    private fun onVideoPlayCompleted() {
        Log.e(tag, "Video Dialog Completed")
        exoPlay.visibility = View.VISIBLE
        progressBarImageFs.visibility = View.GONE
        exoPause.visibility = View.GONE
        imageCard.visibility = View.VISIBLE
        playButton.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
        manualPlay = false
    }

    /**
     * Shows the replay card with the remaining count. A count of 1 reads "replay left"; 0 or 2
     * reads "replays left". A negative count hides the count container. The replay button stays
     * disabled until enablePlayRetryIcon runs after enablePlay().
     */
    private fun disableVideo() {
        Log.e(tag, "Disabled video")
        imageCard.visibility = View.VISIBLE
        replayCountContainer!!.visibility = View.VISIBLE
        if (replayCount > 1 || replayCount == 0) replayLeft.text = "replays left" else replayLeft.text = "replay left"
        if (replayCount >= 0) replayCountContainer!!.visibility = View.VISIBLE else replayCountContainer!!.visibility = View.GONE
        replayCountTv!!.text = replayCount.toString()
        replayCountTv!!.visibility = View.VISIBLE
        playButton.visibility = View.VISIBLE
        playButton.setImageResource(R.drawable.replay_button_disabled)
        playButton.isClickable = false
        playButton.isEnabled = false
        imageCard.isEnabled = false
    }

    fun enablePlay() {
        enablePlayIcon = true
    }

    fun setReplayCount(size: Int) {
        replayCount = size
    }

    /**
     * Blocks the inline controls, and the dialog controls when showing, and shows the progress
     * spinner until enableVideoPlayer.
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
        exoVideoView.isClickable = false
        exoVideoView.isEnabled = false
        exo_play_view.isClickable = false
        exo_pause_view.isClickable = false
        exo_fullscreen_button.isClickable = false
        exo_fullscreen_button.isEnabled = false
        showProgress()

    }

    /**
     * Re-enables the controls and the replay icon. If a player error is pending, it also restarts
     * playback from the same position.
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
        exoVideoView.isClickable = true
        exoVideoView.isEnabled = true
        exo_play_view.isClickable = true
        exo_pause_view.isClickable = true
        exo_fullscreen_button.isClickable = true
        exo_fullscreen_button.isEnabled = true
        enablePlayRetryIcon()
        hideProgress()
        if (playerError) {
            playVideoAfterError()
        }
    }

    /**
     * && binds tighter than ||: the controller is shown while buffering, or while idle with
     * playWhenReady set.
     */
    private fun exoVideoViewClicked() {
        Log.e(tag, "Video view->clicked")
        if (exoPlayer.playbackState == Player.STATE_BUFFERING || exoPlayer.playbackState == Player.STATE_IDLE && exoPlayer.playWhenReady)
            showController()
    }

    private fun showProgress() {
        Log.e(tag, "showProgress")
        showProgressView()

    }

    /**
     * Leaving the progress state shows the pause icon, not the play icon.
     */
    private fun hideProgress() {
        Log.e(tag, "hideProgress")
        showPauseView()

    }

    /**
     * Reattaches the shared player to whichever view is on screen, then applies the user's last
     * play or pause request.
     */
    fun onResume() {
        Log.d(tag, "onResume")
        if (isPaused) {
            isPaused = false
            if (alertDialog != null && alertDialog!!.isShowing) {
                exoVideoViewFs?.player = ExoPlayerSingleton.exoPlayer
            } else {
                exoVideoView.player = ExoPlayerSingleton.exoPlayer
            }

            Log.e(tag, "Player Resumed")
            resumePlayer()
        }
    }

    /**
     * With neither flag set, for example after completion, nothing is changed.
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
     * Detaches the player from the visible view and pauses the singleton. onResume reverses this
     * only because isPaused is set here.
     */
    fun onPause() {
        Log.d(tag, "onPause")
        isPaused = true

        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.player = null
        } else {
            exoVideoView.player = null
        }
        ExoPlayerSingleton.onPause()
        Log.e(tag, "Player Paused - ")
    }

    /**
     * exoPause exists only after the dialog has been opened once, hence the isInitialized check.
     */
    fun onPauseOther() {
        Log.d(tag, "onPause")
        Log.e("Exoplayer", "PAUSE")
        if (::exoPause.isInitialized) {
            exoPause.contentDescription = context.getString(R.string.pause_icon)
        }
        callback.pauseVideo()
        showPlayView()
        manualPlay = false
        manualPause = true
        ExoPlayerSingleton.removeSimpleExoplayer(this)
        Log.e(tag, "Player Paused")

    }

    /**
     * Stops both timers and clears the dismiss listener before dismissing. Without that, dismissal
     * would hand the player back to the inline view and could resume it just before the singleton
     * is destroyed.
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
     * showPlayView, showPauseView and showProgressView each leave exactly one of the play icon,
     * pause icon and spinner visible, inline and in the dialog when it is showing.
     */
    private fun showPlayView() {
        Log.d(tag, "showPlayView")

        if (alertDialog != null && alertDialog!!.isShowing) {
            exoPlay.visibility = View.VISIBLE
            progressBarImageFs.visibility = View.GONE
            exoPause.visibility = View.GONE
        }
        exo_play_view.visibility = View.VISIBLE
        exo_pause_view.visibility = View.GONE
        progressBarImage.visibility = View.GONE
    }

    private fun showPauseView() {
        Log.d(tag, "showPauseView")
        if (alertDialog != null && alertDialog!!.isShowing) {
            progressBarImageFs.visibility = View.GONE
            exoPause.visibility = View.VISIBLE
            exoPlay.visibility = View.GONE
        }
        exo_play_view.visibility = View.GONE
        exo_pause_view.visibility = View.VISIBLE
        progressBarImage.visibility = View.GONE
    }


    private fun showProgressView() {
        Log.d(tag, "showProgressView")
        if (alertDialog != null && alertDialog!!.isShowing) {
            progressBarImageFs.visibility = View.VISIBLE
            exoPause.visibility = View.GONE
            exoPlay.visibility = View.GONE
        }
        exo_play_view.visibility = View.GONE
        exo_pause_view.visibility = View.GONE
        progressBarImage.visibility = View.VISIBLE
    }


    /**
     * Removing first keeps only one pending speed check; the 12,000 ms countdown restarts on every
     * call.
     */
    private fun startTimerBuffering() {
        removeTimerBuffering()
        bufferHandler.postDelayed(bufferRunnable, 12000)
    }

    private fun removeTimerBuffering() {
        bufferHandler.removeCallbacks(bufferRunnable)

    }


    /**
     * Gives the shared player to the dialog view while it is showing, otherwise to the inline
     * view.
     */
    private fun setSimpleExoPlayer() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.player = ExoPlayerSingleton.exoPlayer ?: return
        } else {
            exoVideoView.player = ExoPlayerSingleton.exoPlayer
        }
    }

    /**
     * The inline view is always cleared; the dialog view only while the dialog is showing.
     */
    fun removeSimpleExoPlayer() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            exoVideoViewFs?.player = null
        }
        exoVideoView.player = null
    }
}
