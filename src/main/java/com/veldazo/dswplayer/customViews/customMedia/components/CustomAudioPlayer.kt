/*
 * Plays a downloaded file through one MediaPlayer that is kept across pauses and released after
 * each full play. setCustomViewData resolves the local path and may auto-play; play claims the
 * CurrentlyPlaying slot, prepares the player if needed and starts a main-thread runnable that
 * refreshes the bar and remaining time every 500 ms. On completion the retry count drops, play may
 * be disabled, the player and slot are freed and audioCompletion runs; a failed play runs it too.
 * setAutoPlay must come before setCustomViewData, where auto-play is acted on.
 */
package com.veldazo.dswplayer.customViews.customMedia.components

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlaying
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlayingListener
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.helpers.HelperFunctions

/**
 * Plays a downloaded audio file with a play/pause button, a progress bar and the time left.
 * A retry count of -1 allows any number of plays; the first media of an activity plays once
 * until the interaction enables it again.
 */
class CustomAudioPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CurrentlyPlayingListener,
    BaseGenericView.FirstMediaCallback {

    /**
     * A positive value counts the plays left and each completion lowers it: with 2, the first play
     * leaves 1 and the second leaves 0, which disables the button.
     */
    private var retryCount = -1
    private var isAutoPlay = false
    private var isFirstMedia = false
    private var isTimerVisible = true
    private var localPath: String? = null
    /**
     * Runs after each completed play and also after a failed one, so the interaction can continue
     * either way.
     */
    private var audioCompletion: () -> Unit = {}
    private var mediaPlayer: MediaPlayer? = null
    private var playEnabled = true
    /**
     * Bound to the main looper, so progress updates touch the views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var playButton: ImageView
    private lateinit var seekBar: SeekBar
    private lateinit var timer: TextView
    private lateinit var progressBar: ProgressBar

    private val progressRunnable = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once the player is gone or paused; play posts it again.
            val player = mediaPlayer ?: return
            if (player.isPlaying) {
                seekBar.max = player.duration
                seekBar.progress = player.currentPosition
                showTime(player.duration - player.currentPosition)
                handler.postDelayed(this, 500)
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.custom_audio_player_dsw, this, true)
        playButton = findViewById(R.id.audioPlayButton)
        seekBar = findViewById(R.id.audioSeekBar)
        timer = findViewById(R.id.audioTimer)
        progressBar = findViewById(R.id.audioProgressBar)
        // The bar only shows progress; the user cannot seek with it.
        seekBar.isEnabled = false
        playButton.setOnClickListener {
            // The same button pauses a playing clip and otherwise plays; a paused player is kept,
            // so playback resumes where it stopped.
            if (mediaPlayer?.isPlaying == true) onPause() else play()
        }
    }

    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }

    fun setAutoPlay(isAuto: Boolean) {
        isAutoPlay = isAuto
    }

    fun setVisibleTimer(isVisible: Boolean) {
        isTimerVisible = isVisible
        timer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setFirstMedia(isFirst: Boolean) {
        isFirstMedia = isFirst
    }

    fun setAudioCompletion(completion: () -> Unit) {
        audioCompletion = completion
    }

    /** Shows the player once the file is downloaded; until then a spinner. */
    fun setCustomViewData(media: CustomMediaViewData, subtype: String) {
        val url = media.pathString ?: ""
        // Needs both a non-empty address and the downloaded file; otherwise localPath is cleared,
        // so play does nothing and the spinner stays.
        if (url.isNotEmpty() && HelperFunctions.isFileAvailableInDir(url, subtype)) {
            localPath = HelperFunctions.getDownloadedFilePath(url, subtype)
            progressBar.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            if (isAutoPlay) {
                // Cleared before playing, so a later call with the same data does not start it
                // again.
                isAutoPlay = false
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
        if (!playEnabled) return
        // Any other view holding the slot is stopped first, so only one media plays at a time.
        if (CurrentlyPlaying.playingInstant != this) CurrentlyPlaying.stopPlaying()
        CurrentlyPlaying.playingInstant = this
        try {
            // A player survives a pause, so only the first play after a release builds one;
            // prepare is synchronous on the local file.
            val player = mediaPlayer ?: MediaPlayer().also {
                mediaPlayer = it
                it.setDataSource(path)
                it.prepare()
                it.setOnCompletionListener { playCompleted() }
            }
            player.start()
            playButton.setImageResource(R.drawable.ic_pause_dsw)
            handler.post(progressRunnable)
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the partly built player is dropped, so the next tap starts from scratch.
            release()
            Toast.makeText(context, "Unable to play audio", Toast.LENGTH_SHORT).show()
            audioCompletion()
        }
    }

    private fun playCompleted() {
        playButton.setImageResource(R.drawable.ic_play_dsw)
        seekBar.progress = 0
        // -1 never counts down, so unlimited play stays unlimited.
        if (retryCount > 0) retryCount--
        if (retryCount == 0 || isFirstMedia) setPlayEnabled(false)
        // Releasing after each full play makes the next play prepare from the start.
        release()
        // The slot is freed only if no other view has taken it meanwhile.
        if (CurrentlyPlaying.playingInstant == this) CurrentlyPlaying.playingInstant = null
        audioCompletion()
    }

    private fun setPlayEnabled(enabled: Boolean) {
        playEnabled = enabled
        playButton.isEnabled = enabled
        // A disabled button is dimmed to 40% opacity.
        playButton.alpha = if (enabled) 1f else 0.4f
    }

    private fun showTime(millis: Int) {
        if (!isTimerVisible) return
        val seconds = millis / 1000
        // Remaining time as minutes and seconds: 75,500 ms gives 75 s and shows "1:15".
        timer.text = String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    private fun release() {
        handler.removeCallbacks(progressRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Lifts the first-media lock; a used-up retry count of 0 still disables play again after the
     * next completion.
     */
    override fun enableMedia() {
        isFirstMedia = false
        setPlayEnabled(true)
    }

    /**
     * Nothing restarts on its own; the user taps play again.
     */
    override fun onResume() {}

    override fun onPause() {
        mediaPlayer?.takeIf { it.isPlaying }?.pause()
        handler.removeCallbacks(progressRunnable)
        playButton.setImageResource(R.drawable.ic_play_dsw)
    }

    override fun onDestroy() {
        release()
    }

    /**
     * Stopping only pauses, keeping the player and its position until release.
     */
    override fun stopPlaying() {
        onPause()
    }

    override fun calculatedSpeed() {}

    /**
     * A retry just attempts play again, which does nothing while the file is still not downloaded.
     */
    override fun retryInternetApi() {
        play()
    }
}
