package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.media.NowPlaying
import com.lanvinix.marketpulse.v6.media.NowPlayingTarget

/**
 * Now-playing target for a video. Every control and readout is forwarded to the
 * callbacks supplied by the owner.
 */
class VideoNowPlaying(
    videoId: String,
    override val title: String,
    override val subtitle: String,
    private val duration: () -> Long,
    private val position: () -> Long,
    private val playingNow: () -> Boolean,
    private val onPlay: () -> Unit,
    private val onPause: () -> Unit,
    private val onSeek: (Long) -> Unit,
    private val onStop: () -> Unit,
    private val buffering: () -> Boolean = { false },
    private val speedNow: () -> Float = { 1f },
    /** Thumbnail url used for the artwork, if any. */
    private val thumbnail: String? = null,
) : NowPlayingTarget {
    // The "video:" prefix is part of the id, so a bare videoId never equals it.
    override val id = "video:$videoId"
    override fun isVideo() = true
    override fun isPlaying() = playingNow()
    override fun isBuffering() = buffering()
    override fun durationMs() = duration()
    override fun positionMs() = position()
    override fun play() = onPlay()
    override fun pause() = onPause()
    override fun seekTo(ms: Long) = onSeek(ms)

    override fun stop() = onStop()

    override fun speed() = speedNow()

    private var context: Context? = null

    /** Shows the state of [video] while the engine holds it and can play it; clears it otherwise. */
    fun update(context: Context, video: VideoItem) {
        if (VideoEngine.videoId == video.id && !VideoEngine.failed && (VideoEngine.prepared || VideoEngine.wantPlay)) {
            NowPlaying.update(context, this)
        } else {
            NowPlaying.clear(context, id)
        }
    }

    /** Ends the entry: the engine stops reporting to it and the notification goes. */
    fun close() {
        if (VideoEngine.onChange === engineChange) VideoEngine.onChange = null
        context?.let { NowPlaying.clear(it, id) }
    }

    private var engineChange: (() -> Unit)? = null

    companion object {
        /**
         * The entry of [video], following the engine. A [protect]ed video shows neither its title
         * nor its thumbnail; the subtitle is the chat it was opened from.
         */
        fun open(
            context: Context,
            video: VideoItem,
            protect: Boolean,
            place: VideoPlace?,
            onPlay: () -> Unit,
            onPause: () -> Unit,
            onSeek: (Int) -> Unit,
            onClose: () -> Unit,
        ): VideoNowPlaying {
            val playing = VideoNowPlaying(
                video.id,
                if (protect) L.t("\u0648\u06cc\u062f\u06cc\u0648", "Video") else video.title,
                place?.chatTitle ?: L.t("\u0645\u06cc\u0632 \u0628\u0627\u0632\u0627\u0631", "Market Desk"),
                { VideoEngine.durationMs.toLong() },
                { VideoEngine.position().toLong() },
                { VideoEngine.running && VideoEngine.videoId == video.id },
                onPlay,
                onPause,
                { ms: Long -> onSeek(ms.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()) },
                onClose,
                {
                    // Buffering: the user wants playback but the stream is not (yet) delivering.
                    VideoEngine.videoId == video.id && !VideoEngine.failed && VideoEngine.wantPlay &&
                        (!VideoEngine.prepared || VideoEngine.stalled || VideoEngine.resumeWaiting)
                },
                { VideoEngine.effectiveSpeed() },
                if (protect) null else video.thumbnail,
            )
            val app = context.applicationContext
            playing.context = app
            val change: () -> Unit = { playing.update(app, video) }
            playing.engineChange = change
            VideoEngine.onChange = change
            return playing
        }
    }

    /** The still to show: the cached thumbnail, downsampled to at least 256px per side; null if unavailable. */
    override suspend fun artwork(context: Context): Bitmap? {
        thumbnail?.let { url ->
            val uri = ImageCache.uriOf(context, url)
            uri?.path?.let { p ->
                return try {
                    // This first pass only reads the dimensions. If it fails, outWidth and
                    // outHeight stay -1, the loop never runs, and the full size is decoded.
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(p, o)
                    var s = 1
                    // Doubles the sample size while both halved sides stay at or above 256. For
                    // 1920×1080, s becomes 4, giving 480×270; s=8 would give 240×135.
                    while (o.outWidth / (s * 2) >= 256 && o.outHeight / (s * 2) >= 256) s *= 2
                    BitmapFactory.decodeFile(p, BitmapFactory.Options().apply { inSampleSize = s })
                } catch (_: Throwable) { null }
            }
        }
        // Reached when there is no thumbnail url or the cache gives no file path.
        return null
    }
}
