/*
 * Plays one downloaded audio file behind a play/stop button, shows a countdown of the time left,
 * and limits how often the file can be played again. play stops any other registered medium and
 * registers this view with CurrentlyPlaying, so only one medium sounds at a time. Completion, stop
 * and destroy all go through release, which frees the MediaPlayer and stops the timer. Each
 * finished or failed play uses up one replay from retryCount and reports to audioCompletion. The
 * first medium of a screen stays disabled after playing until enableMedia is called.
 */
package com.veldazo.sdk.customView.customMedia.components

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.customView.customMedia.CurrentlyPlayingListener
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * The audio row of a text-and-media list: plays the downloaded file, shows the time left and
 * allows as many replays as the retry count (-1: no limit; the first medium of a screen plays
 * once until it is enabled again).
 */
class CustomAudioPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), CurrentlyPlayingListener, BaseGenericView.FirstMediaCallback {

    /**
     * -1 means unlimited replays. completed only counts down values above zero, so -1 never
     * reaches 0.
     */
    private var retryCount = -1
    private var autoPlay = false
    private var isFirstMedia = false
    private var localPath: String? = null
    private var audioCompletion: (Boolean) -> Unit = {}
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only when onPause halted a running player. onResume therefore restarts playback the
     * screen paused, but not playback the user stopped.
     */
    private var pausedByScreen = false
    private val handler = Handler(Looper.getMainLooper())
    private val playButton: ImageView
    private val timer: TextView
    private val progressBar: ProgressBar

    init {
        LayoutInflater.from(context).inflate(R.layout.custom_audio_player, this, true)
        playButton = findViewById(R.id.audioPlayButton)
        timer = findViewById(R.id.audioTimer)
        progressBar = findViewById(R.id.audioProgressBar)
        // The same button plays when idle and stops when playing. Stopping releases the player, so
        // the next tap starts from the beginning.
        playButton.setOnClickListener { if (mediaPlayer == null) play() else stopPlaying() }
    }

    private val updateTimer = object : Runnable {
        override fun run() {
            mediaPlayer?.let {
                // Example: duration 95000 ms and position 20400 ms leave 74600 ms, truncated to 74
                // s, shown as -01:14. The runnable re-posts itself every 500 ms until release
                // clears the player or removes it.
                val left = (it.duration - it.currentPosition).coerceAtLeast(0) / 1000
                timer.text = String.format("-%02d:%02d", left / 60, left % 60)
                handler.postDelayed(this, 500)
            }
        }
    }

    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setVisibleTimer(visible: Boolean) {
        timer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setFirstMedia(isFirstMedia: Boolean) {
        this.isFirstMedia = isFirstMedia
    }

    fun setAudioCompletion(completion: (Boolean) -> Unit) {
        audioCompletion = completion
    }

    /** Shows the row once its file is downloaded (a spinner until then); plays it if autoplay is on. */
    fun setCustomViewData(data: CustomMediaViewData, subType: String) {
        val path = data.pathString ?: ""
        // Until the file is in the download folder, the spinner shows and play has no path to use.
        if (path.isNotEmpty() && HelperFunctions.isFileAvailableInDir(path, subType)) {
            localPath = HelperFunctions.getDownloadedFilePath(path, subType)
            progressBar.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            if (autoPlay) {
                // Autoplay is consumed, so binding the row again does not start it a second time.
                autoPlay = false
                play()
            }
        } else {
            localPath = null
            progressBar.visibility = View.VISIBLE
            playButton.visibility = View.INVISIBLE
        }
    }

    private fun play() {
        val path = localPath ?: return
        // Any other registered medium is stopped first, and this view then takes its place.
        if (CurrentlyPlaying.playingInstant != this) CurrentlyPlaying.stopPlaying()
        CurrentlyPlaying.playingInstant = this
        val created = MediaPlayer()
        // prepare blocks and throws on a missing or unreadable file. The new player is then
        // released, and the failure counts as a finished play that uses up a replay.
        val player = try {
            created.apply {
                setDataSource(path)
                prepare()
            }
        } catch (e: Exception) {
            Log.e(TAG, "cannot play $path: $e")
            created.release()
            null
        }
        if (player == null) {
            completed()
            return
        }
        mediaPlayer = player
        player.setOnCompletionListener { completed() }
        player.start()
        playButton.setImageResource(R.drawable.ic_pause_audio)
        playButton.contentDescription = context.getString(R.string.pause_icon)
        handler.post(updateTimer)
    }

    private fun completed() {
        release()
        // Example: retryCount 2 becomes 1 after the first play and 0 after the second, which
        // disables the button; -1 stays -1.
        if (retryCount > 0) retryCount--
        val canReplay = !isFirstMedia && retryCount != 0
        playButton.setImageResource(if (canReplay) R.drawable.replay_button else R.drawable.replay_button_disabled)
        playButton.contentDescription = context.getString(R.string.retryButton)
        playButton.isEnabled = canReplay
        // Clears the registration only if this view still holds it, so it never unregisters
        // another medium.
        if (CurrentlyPlaying.playingInstant == this) CurrentlyPlaying.playingInstant = null
        audioCompletion(isFirstMedia)
    }

    private fun release() {
        handler.removeCallbacks(updateTimer)
        mediaPlayer?.release()
        mediaPlayer = null
        pausedByScreen = false
    }

    /**
     * Re-enables replay for a former first medium, using the replays left without using one up.
     */
    override fun enableMedia() {
        isFirstMedia = false
        playButton.isEnabled = retryCount != 0
        playButton.setImageResource(if (retryCount != 0) R.drawable.replay_button else R.drawable.replay_button_disabled)
    }

    /**
     * Unlike completed, a stop uses no replay and does not call audioCompletion.
     */
    override fun stopPlaying() {
        release()
        playButton.setImageResource(R.drawable.ic_play_audio)
        playButton.contentDescription = context.getString(R.string.play_icon)
        if (CurrentlyPlaying.playingInstant == this) CurrentlyPlaying.playingInstant = null
    }

    /**
     * Only a player that is actually playing is paused and marked, so resuming never starts a
     * finished or stopped one.
     */
    override fun onPause() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                pausedByScreen = true
            }
        }
    }

    override fun onResume() {
        if (pausedByScreen) {
            pausedByScreen = false
            mediaPlayer?.start()
        }
    }

    override fun onDestroy() {
        release()
    }

    /**
     * Connection speed and reconnection events have no effect on audio.
     */
    override fun calculatedSpeed() {}

    override fun retryInternetApi() {}

    companion object {
        private const val TAG = "CustomAudioPlayer"
    }
}
