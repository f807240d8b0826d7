/*
 * Decodes channel photos into Compose images at a fixed ladder of edge sizes, with an in-memory
 * LRU cache keyed by size level and path. load asks peek for a cached image at the requested level
 * or any larger one. On a miss it fetches bytes from ImageCache and decodes them on the IO
 * dispatcher with power-of-two subsampling and EXIF rotation. It then caches the result under the
 * requested level; failures return null, but cancellation is rethrown.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.lanvinix.marketpulse.net.ImageCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** بارگذاری سایز-آگاه عکس‌های کانال. */
internal object PhotoBitmaps {
    private const val TAG = "LanviNix"

    /** سطوح اندازهٔ لبه (px). */
    private val BUCKETS = intArrayOf(128, 256, 512, 1024, 2048)

    // ۱/۱۲ حافظه پردازه؛ واحد بر حسب کیلوبایت، بین ۸ MB و ۳۲ MB.
    private val cache = object : LruCache<String, ImageBitmap>(
        (Runtime.getRuntime().maxMemory() / 1024L / 12L).toInt().coerceIn(8192, 32768),
    ) {
        // Counts 4 bytes per pixel in KB to match the KB budget, e.g. 512×512 gives 1024; the
        // floor of 1 keeps tiny images from costing nothing.
        override fun sizeOf(key: String, value: ImageBitmap): Int =
            (value.width * value.height * 4 / 1024).coerceAtLeast(1)
    }

    /** کوچک‌ترین سطحی که ≥ edgePx؛ بیشتر از بزرگترین → بزرگترین سطح. */
    fun bucket(edgePx: Int): Int =
        BUCKETS.firstOrNull { it >= edgePx } ?: BUCKETS.last()

    /**
     * The level comes first, so each size of one path gets its own entry.
     */
    private fun key(path: String, b: Int) = "$b|$path"

    /** کش سطح مناسب یا رزولوشن بالاتر آماده؛ وگرنه null. */
    fun peek(path: String, edgePx: Int): ImageBitmap? {
        val b = bucket(edgePx)
        // Larger levels are acceptable substitutes but smaller ones are not, e.g. edgePx 300 maps
        // to 512 and checks 512, 1024 and 2048.
        for (s in BUCKETS) if (s >= b) cache.get(key(path, s))?.let { return it }
        return null
    }

    /** null = خطا یا نبود بایت‌های عکس. */
    suspend fun load(context: Context, path: String, edgePx: Int): ImageBitmap? {
        peek(path, edgePx)?.let { return it }
        val b = bucket(edgePx)
        return try {
            val bytes = ImageCache.bytes(context, path) ?: return null
            val bmp = withContext(Dispatchers.IO) { decode(bytes, b) } ?: return null
            // Stored only under the requested level, even when the decoded short side is larger.
            cache.put(key(path, b), bmp)
            bmp
        } catch (e: CancellationException) {
            // حتماً دوباره پرتاب شود: Coroutine cooperation (نبلع).
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "بارگذاری عکس کانال ناموفق: $path", e)
            null
        }
    }

    /** ایمن: هر خطای دیکد/حافظه → null. */
    @Suppress("TooGenericExceptionCaught")
    private fun decode(bytes: ByteArray, edge: Int): ImageBitmap? {
        return try {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
            // The bounds pass allocates no pixels; a missing size means the bytes are not a
            // decodable image.
            if (o.outWidth <= 0 || o.outHeight <= 0) return null
            val smaller = minOf(o.outWidth, o.outHeight)
            var sample = 1
            // Doubles the sample while the shorter side stays at least edge, e.g. 4000×3000 with
            // edge 512 stops at 4, giving 750.
            while (smaller / (sample * 2) >= edge) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            // تصحیح جهت از EXIF.
            rotateByExif(bytes, bmp).asImageBitmap()
        } catch (e: OutOfMemoryError) {
            // RAM کم: null به‌جای کرش.
            Log.w(TAG, "حافظه برای دیکد عکس کانال کم آمد", e)
            null
        } catch (e: Exception) {
            Log.w(TAG, "دیکد عکس کانال ناموفق", e)
            null
        }
    }

    private fun rotateByExif(bytes: ByteArray, bmp: Bitmap): Bitmap {
        return try {
            val orientation = ExifInterface(bytes.inputStream())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (degrees == 0f) bmp
            else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(degrees) }, true).also { if (it !== bmp) bmp.recycle() }
        } catch (e: Exception) {
            bmp // EXIF ناخوانا → عکس بدون چرخش
        }
    }
}
