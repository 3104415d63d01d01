/*
 * Keeps one lazily built SimpleExoPlayer and one SimpleCache for the whole app, both made on the
 * Session application. A video view takes the player through setURIPlayVideo, which swaps its
 * listener in for the previous one. It gives the player up through removeSimpleExoplayer. The
 * listener field holds the single view the player currently reports to.
 */
package com.veldazo.sdk.customView

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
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
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import java.io.File

/**
 * The one video player of the app, shared by every video view, and the disk cache of the
 * progressive videos it streams.
 */
object ExoPlayerSingleton {
    private var player: SimpleExoPlayer? = null
    private var listener: Player.EventListener? = null

    val exoPlayer: SimpleExoPlayer
        get() = player ?: SimpleExoPlayer.Builder(Session.mInstance.application).build().also { player = it }

    val simpleCache: SimpleCache by lazy {
        val context = Session.mInstance.application
        // Videos are cached under cacheDir/video. Once the cache passes 100 × 1024 × 1024 =
        // 104,857,600 bytes, the least recently used data is evicted.
        SimpleCache(File(context.cacheDir, "video"), LeastRecentlyUsedCacheEvictor(100L * 1024 * 1024), ExoDatabaseProvider(context))
    }

    /** Plays [source] (with its subtitles) from [position] and reports to [listener] only. */
    fun setURIPlayVideo(source: MediaSource, position: Long, listener: Player.EventListener, view: CustomVideoPlayer, subtitleUrl: String?) {
        // Only one listener is attached at a time; the earlier view's listener is removed first.
        this.listener?.let { exoPlayer.removeListener(it) }
        this.listener = listener
        exoPlayer.addListener(listener)
        // With a subtitle url, the video and the subtitle track are merged into one source so that
        // both are read together.
        exoPlayer.setMediaSource(if (subtitleUrl != null) MergingMediaSource(source, getSubtitleSource(subtitleUrl)) else source)
        exoPlayer.prepare()
        // The seek comes after prepare and starts playback at the position the caller passed.
        exoPlayer.seekTo(position)
        exoPlayer.playWhenReady = true
    }

    fun getSubtitleSource(url: String?): MediaSource {
        val userAgent = Session.mInstance.application.getString(R.string.app_name)
        // A null url becomes an empty Uri. The track is English WebVTT and is flagged as the
        // default selection.
        val subtitle = MediaItem.Subtitle(Uri.parse(url ?: ""), MimeTypes.TEXT_VTT, "en", C.SELECTION_FLAG_DEFAULT)
        return SingleSampleMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent)).createMediaSource(subtitle, C.TIME_UNSET)
    }

    fun onPause() {
        player?.playWhenReady = false
    }

    fun onResume() {
        player?.playWhenReady = true
    }

    fun onDestroy() {
        player?.let {
            listener?.let { l -> it.removeListener(l) }
            listener = null
            // The player is stopped and emptied but not released, so exoPlayer keeps returning
            // this same instance afterwards.
            it.stop()
            it.clearMediaItems()
        }
    }

    /** Stops playing for [view], which gives the player up. */
    fun removeSimpleExoplayer(view: CustomVideoPlayer) {
        player?.let {
            it.playWhenReady = false
            it.removeListener(view)
            // The shared listener is cleared only when it belongs to this view, so another view's
            // listener stays in place.
            if (listener === view) listener = null
        }
        view.removeSimpleExoPlayer()
    }
}
