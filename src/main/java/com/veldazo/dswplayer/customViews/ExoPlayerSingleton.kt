/*
 * Shares one lazily built ExoPlayer and one size-capped video cache across all video views.
 * setURIPlayVideo hands the player to a view: it swaps the single event listener, records the
 * owner, optionally merges a subtitle track, then prepares, seeks and starts.
 * removeSimpleExoplayer pauses only for the current owner; onDestroy stops playback and forgets
 * listener and owner but keeps the player and cache for reuse. Both lazy values need
 * Session.mInstance to exist first.
 */
package com.veldazo.dswplayer.customViews

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.MimeTypes
import com.veldazo.dswplayer.application.Session
import com.veldazo.dswplayer.customViews.customMedia.components.ChangeDSWAssetsUrl
import java.io.File

/** The one video player of the lesson player and its download cache, shared by every video view. */
object ExoPlayerSingleton {
    private val context get() = Session.mInstance!!.context

    val exoPlayer: SimpleExoPlayer by lazy { SimpleExoPlayer.Builder(context).build() }

    /**
     * Files live in the app cache under dsw_video; past 100L*1024*1024 = 104,857,600 bytes the
     * least recently used entries are evicted. Being one lazy value, only one SimpleCache ever
     * opens this folder, as the library requires.
     */
    val simpleCache: SimpleCache by lazy {
        SimpleCache(
            File(context.cacheDir, "dsw_video"),
            LeastRecentlyUsedCacheEvictor(100L * 1024 * 1024),
            ExoDatabaseProvider(context)
        )
    }

    private var owner: CustomVideoPlayer? = null
    private var listener: Player.EventListener? = null

    /** Plays [mediaSource] for [view] from [position], with its subtitles when it has some. */
    fun setURIPlayVideo(
        mediaSource: MediaSource,
        position: Long,
        listener: Player.EventListener,
        view: CustomVideoPlayer,
        subtitleUrl: String?
    ) {
        // The previous view's listener is removed first, so player events reach only the current
        // owner.
        this.listener?.let { exoPlayer.removeListener(it) }
        this.listener = listener
        owner = view
        exoPlayer.addListener(listener)
        // With a subtitle address the video and a WebVTT track are merged into one source so they
        // play in step.
        val source = if (subtitleUrl != null) MergingMediaSource(mediaSource, getSubtitleSource(subtitleUrl)) else mediaSource
        exoPlayer.setMediaSource(source)
        exoPlayer.prepare()
        // Seeking after prepare resumes at the saved position, in milliseconds.
        exoPlayer.seekTo(position)
        exoPlayer.playWhenReady = true
    }

    fun getSubtitleSource(subtitleUrl: String?): MediaSource {
        // The subtitle address is rewritten by ChangeDSWAssetsUrl and fetched over HTTP; a null
        // address becomes an empty string. The track is flagged as the default selection, with its
        // duration left unset.
        return SingleSampleMediaSource.Factory(DefaultHttpDataSourceFactory("dsw"))
            .createMediaSource(
                com.google.android.exoplayer2.MediaItem.Subtitle(
                    Uri.parse(ChangeDSWAssetsUrl.changeUrl(subtitleUrl ?: "")),
                    MimeTypes.TEXT_VTT, null, C.SELECTION_FLAG_DEFAULT
                ),
                C.TIME_UNSET
            )
    }

    fun onPause() {
        exoPlayer.playWhenReady = false
    }

    fun onResume() {
        exoPlayer.playWhenReady = true
    }

    /** Stops playback for [view] if it is the one playing. */
    fun removeSimpleExoplayer(view: CustomVideoPlayer) {
        // A view leaving the screen pauses playback only while it still owns the player, so a
        // newer view's video keeps playing.
        if (owner == view) {
            exoPlayer.playWhenReady = false
        }
    }

    fun onDestroy() {
        exoPlayer.stop()
        listener?.let { exoPlayer.removeListener(it) }
        listener = null
        owner = null
    }
}
