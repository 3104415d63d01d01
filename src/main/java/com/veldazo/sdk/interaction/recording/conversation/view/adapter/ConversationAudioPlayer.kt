/*
 * Wraps one MediaPlayer at a time, so each play() releases the previous player before preparing
 * the new source asynchronously. Completion and failure are reported through the lambdas given to
 * play(). The pause flag survives preparation, so pause() called while preparing keeps the audio
 * from starting until resume().
 */
package com.veldazo.sdk.interaction.recording.conversation.view.adapter

import android.media.MediaPlayer
import android.util.Log
import com.veldazo.sdk.utils.ChangeUrl

/** Plays one conversation audio at a time (a downloaded file, a recording, or a hosted URL). */
class ConversationAudioPlayer {
    private var mediaPlayer: MediaPlayer? = null
    private var isPrepared = false
    private var isPaused = false

    fun play(source: String, completion: () -> Unit, failed: () -> Unit) {
        // Releasing first ensures that a new play() stops whatever was playing.
        releasePlayer()
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setDataSource(source)
            player.setOnPreparedListener {
                isPrepared = true
                // Starts only if no pause came in while preparing; otherwise resume() starts it
                // later.
                if (!isPaused) it.start()
            }
            player.setOnCompletionListener {
                // The player is released before completion runs, so the completion can start the
                // next audio right away.
                releasePlayer()
                completion()
            }
            player.setOnErrorListener { _, _, _ ->
                releasePlayer()
                failed()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e("ConversationAudioPlayer", "cannot play $source", e)
            releasePlayer()
            failed()
        }
    }

    /** Plays the whole dialogue from its hosted address. */
    fun playAllAudio(audioUrl: String, completion: () -> Unit, failed: () -> Unit) {
        play(ChangeUrl.changeUrl(audioUrl), completion, failed)
    }

    val isPlaying: Boolean
        get() = mediaPlayer != null

    fun pause() {
        isPaused = true
        // Before preparation only the flag is set, because calling pause on an unprepared player
        // is not allowed.
        if (isPrepared) mediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    fun resume() {
        isPaused = false
        if (isPrepared) mediaPlayer?.takeIf { !it.isPlaying }?.start()
    }

    fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        // isPaused is not cleared here, so after a pause() the next play() prepares but does not
        // start until resume().
        isPrepared = false
    }
}
