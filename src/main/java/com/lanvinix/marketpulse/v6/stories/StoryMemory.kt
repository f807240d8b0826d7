package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.LruCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import com.lanvinix.marketpulse.v6.media.SecureMedia
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-memory window onto pixels for stories — the cache-keyed decode shared by photos and videos.
 *
 * Each entry is sized to the real screen rather than the source pixels, so the cache holds
 * screen-sized bitmaps within a fixed byte budget.
 */
object StoryMemory {
    private const val BUDGET = 24 * 1024 * 1024   // bytes

    // Sized by pixel bytes; least recently used entries are evicted first.
    private val cache = object : LruCache<String, StoryBitmap>(BUDGET) {
        // Four bytes per pixel, so a 1080×2200 entry costs 9,504,000 bytes and about two fit the
        // budget; the floor of 1 keeps even an empty bitmap counted.
        override fun sizeOf(key: String, value: StoryBitmap) = (value.width * value.height * 4).coerceAtLeast(1)
    }

    fun photo(path: String) = cache["p:$path"]
    fun poster(path: String) = cache["v:$path"]

    /** Keys are prefixed by kind so a photo and a video poster of the same path never collide. */
    fun putPhoto(path: String, b: StoryBitmap) {
        cache.put("p:$path", b)
    }

    private fun putPoster(path: String, b: StoryBitmap) {
        cache.put("v:$path", b)
    }

    fun clear() = cache.evictAll()

    /**
     * The edge worth decoding to: the larger screen dimension, which is as much detail as the
     * display can show no matter how the phone is turned, clamped to 480..2200.
     */
    fun maxEdge(context: Context): Int {
        val m = context.resources.displayMetrics
        // For example, a 1080×2400 screen gives 2400, clamped to 2200.
        return max(m.widthPixels, m.heightPixels).coerceIn(480, 2200)
    }

    /**
     * Whether everything [prepare] stages for [s] is already in memory. A photo needs its one
     * bitmap, a video its poster; stories without media or of another kind are always ready.
     */
    fun ready(s: Story): Boolean {
        val media = s.media ?: return true
        return when (s.kind) {
            "photo" -> photo(StoryCache.known(media.path)?.absolutePath ?: return false) != null
            "video" -> poster(StoryCache.known(media.path)?.absolutePath ?: return false) != null
            else    -> true
        }
    }

    /**
     * Fetches the story's media if it is not cached yet and decodes its photo or video poster into
     * memory. A video is only fetched when its size is within [videoBytes].
     */
    suspend fun prepare(context: Context, s: Story, videoBytes: Long = 0) {
        val media = s.media ?: return
        when (s.kind) {
            "photo" -> {
                val f = StoryCache.lookup(context, media.path) ?: StoryCache.fetch(context, media.path) ?: return
                // Checked after the fetch because entries are keyed by the cached file's absolute
                // path, not the media path.
                if (photo(f.absolutePath) != null) return
                decodeStoryBitmap(context, f, maxEdge(context))?.let { putPhoto(f.absolutePath, it) }
            }
            "video" -> {
                val f = StoryCache.lookup(context, media.path) ?: run {
                    // A size of zero or below counts as unknown and is never fetched; with the
                    // default videoBytes of 0 the range is empty, so only an already cached video
                    // gets a poster.
                    if (media.size !in 1..videoBytes) return   // unknown or too large to fetch whole
                    StoryCache.fetch(context, media.path)
                } ?: return
                if (poster(f.absolutePath) != null) return
                videoPoster(context, f, maxEdge(context))?.let { putPoster(f.absolutePath, it) }
            }
        }
    }

    /** The first frame of a cached video, decoded once and kept the way a photo is. */
    @Suppress("DEPRECATION")
    private suspend fun videoPoster(context: Context, file: File, maxEdge: Int): StoryBitmap? =
        withContext(Dispatchers.IO) {
            val r = MediaMetadataRetriever()
            val source = SecureMedia.storySource(context, file) ?: return@withContext null
            try {
                r.setDataSource(source)
                // The decoder scales as it reads; older devices get the whole frame and are
                // scaled here, once, before anything is kept.
                val full = (if (Build.VERSION.SDK_INT >= 27)
                    r.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, maxEdge, maxEdge)
                else r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)) ?: return@withContext null
                val frame = if (max(full.width, full.height) <= maxEdge) full else {
                    // Scales the longer side to exactly maxEdge: a 3840×2160 frame with maxEdge
                    // 2200 gives s ≈ 0.573 and a 2200×1238 bitmap.
                    val s = maxEdge / max(full.width, full.height).toFloat()
                    Bitmap.createScaledBitmap(full, (full.width * s).roundToInt().coerceAtLeast(1), (full.height * s).roundToInt().coerceAtLeast(1), true)
                }
                // The tint that fills a letterboxed stage is the frame's average colour,
                // taken from a 1×1 downscale.
                val tint = runCatching {
                    val one = Bitmap.createScaledBitmap(frame, 1, 1, true)
                    // createScaledBitmap can hand back the source itself when it is already 1×1,
                    // and recycling it would destroy the kept frame.
                    Color(one.getPixel(0, 0)).also { if (one !== frame) one.recycle() }
                }.getOrDefault(Color(0xFF1B1F27))
                StoryBitmap(frame.asImageBitmap(), frame.width, frame.height, tint)
            } catch (_: OutOfMemoryError) { null }
            catch (_: Exception) { null }
            finally {
                // Each cleanup is wrapped on its own so a failing release still lets the source
                // close.
                runCatching { r.release() }
                runCatching { source.close() }
            }
        }
}
