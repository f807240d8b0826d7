package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanvinix.marketpulse.net.ImageCache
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
