/*
 * Wraps one MediaPlayer at a time. Each play call first stops and releases the previous player,
 * builds a new one and hands it to start, which keeps it in mediaPlayer until it completes or
 * stopPlaying releases it. onPause saves the position, and onResume seeks back to it and restarts.
 * A pausedAt of -1 means there is nothing to resume.
 */
package com.veldazo.sdk.customView

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

/**
 * Plays one short sound at a time: a feedback sound of the app's raw resources or a downloaded
 * audio file. A sound that cannot be played counts as played to its end.
 */
class CustomMediaPlayer {
    private var mediaPlayer: MediaPlayer? = null
    private var playerListener: OnPlayerListener? = null
    private var pausedAt = -1

    interface OnPlayerListener {
        fun onPlayerCompleted() {}
    }

    fun setPlayerListener(listener: OnPlayerListener) {
        playerListener = listener
    }

    fun playAudioInRawFolder(context: Context, rawRes: Int, listener: OnPlayerListener) {
        // Stopping first means a new sound never overlaps the one before it, and the old player is
        // freed.
        stopPlaying()
        val player = try {
            MediaPlayer.create(context, rawRes)
        } catch (e: Exception) {
            Log.e(TAG, "raw audio $rawRes: $e")
            null
        }
        start(player, listener)
    }

    fun playAudioFromFilDir(path: String, listener: OnPlayerListener?) {
        stopPlaying()
        val created = MediaPlayer()
        val player = try {
            created.apply {
                setDataSource(path)
                prepare()
            }
        } catch (e: Exception) {
            Log.e(TAG, "audio $path: $e")
            // The player that failed to prepare never reaches start, so it is released here;
            // nothing else would free it.
            created.release()
            null
        }
        // The listener passed in wins; when it is null, the one from setPlayerListener is told
        // instead.
        start(player, listener ?: playerListener)
    }

    private fun start(player: MediaPlayer?, listener: OnPlayerListener?) {
        if (player == null) {
            listener?.onPlayerCompleted()
            return
        }
        mediaPlayer = player
        player.setOnCompletionListener {
            // The player is released before the listener runs, so mediaPlayer is already null if
            // the listener starts another sound.
            releasePlayer()
            listener?.onPlayerCompleted()
        }
        player.start()
    }

    fun stopPlaying() {
        mediaPlayer?.let {
            if (it.isPlaying) it.stop()
        }
        releasePlayer()
    }

    fun onPause() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                pausedAt = it.currentPosition
            }
        }
    }

    fun onResume() {
        mediaPlayer?.let {
            if (pausedAt >= 0) {
                it.seekTo(pausedAt)
                it.start()
                pausedAt = -1
            }
        }
    }

    fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        pausedAt = -1
    }

    companion object {
        private const val TAG = "CustomMediaPlayer"
    }
}
