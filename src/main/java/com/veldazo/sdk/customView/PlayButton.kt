/*
 * Holds the file path given by enablePlayButton and its own CustomMediaPlayer. A tap disables the
 * button, tells the listener that playback began and plays the file. The listener hears again when
 * playback completes.
 */
package com.veldazo.sdk.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.veldazo.sdk.R

/** Plays a downloaded answer audio again when tapped. */
class PlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    interface OnPlayListener {
        fun onPlayAudioStarted()
        fun onPlayAudioCompleted()
    }

    private var playListener: OnPlayListener? = null
    private val mediaPlayer = CustomMediaPlayer()
    private var path: String? = null

    init {
        setImageResource(R.drawable.ic_play_audio)
        contentDescription = context.getString(R.string.play_icon)
        setOnClickListener { playButtonClicked() }
    }

    fun setPlayListener(listener: OnPlayListener) {
        playListener = listener
    }

    fun enablePlayButton(path: String) {
        this.path = path
        enableButton()
    }

    fun disablePlayButton() {
        isEnabled = false
        // Alpha 0.4 greys the button out while it is disabled.
        alpha = 0.4f
    }

    fun enableButton() {
        isEnabled = true
        alpha = 1f
    }

    fun playButtonClicked() {
        // Before any path has been given, a tap does nothing.
        val audio = path ?: return
        // Nothing in this class re-enables the button after playback; enableButton or
        // enablePlayButton must be called for that.
        disablePlayButton()
        playListener?.onPlayAudioStarted()
        // A file that fails to play still reports completion, because CustomMediaPlayer treats a
        // failed sound as finished.
        mediaPlayer.playAudioFromFilDir(audio, object : CustomMediaPlayer.OnPlayerListener {
            override fun onPlayerCompleted() {
                playListener?.onPlayAudioCompleted()
            }
        })
    }

    fun stopPlaying() {
        mediaPlayer.stopPlaying()
    }
}
