package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import kotlin.math.min

/**
 * آماده‌سازی عکس ارسالی به کانال: خواندن با سقفِ ضلع، برشِ مربع، مقیاس به [OUT_EDGE]
 * و فشرده‌سازی JPEG. خروجی در پوشهٔ کَش می‌رود و فایل‌های کهنهٔ همان پوشه جارو می‌شوند.
 */
object PhotoPrep {

    /** بیشینهٔ ضلعِ عکسِ خروجی. */
    const val OUT_EDGE = 1280
    /** سقفِ ضلعِ بلند هنگامِ خواندنِ اولیه در [prepare]. */
    private const val DECODE_EDGE = 2048
    /** ضلعِ نسخهٔ پیش‌نمایش. */
    const val PREVIEW_EDGE = 1600
    private const val QUALITY = 88
    private const val TAG = "LanviNix"

    /** برشِ انتخابی: مرکزِ مربع نسبت به بوم + طولِ ضلع نسبت به کوتاه‌ترین بُعدِ عکس (هر دو ۰..۱). */
    data class Crop(val cx: Float, val cy: Float, val side: Float)

    /**
     * عکس را با ضلعِ بلندِ حداکثر [maxEdge] می‌خواند؛ در مسیرِ BitmapFactory چرخشِ EXIF
     * جداگانه اعمال می‌شود. در صورتِ خطا یا کمبودِ حافظه null برمی‌گرداند.
     */
    fun decodeOriented(context: Context, uri: Uri, maxEdge: Int): Bitmap? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // نسخهٔ کوچک مستقیم از خودِ decoder می‌آید (setTargetSize)
            val src = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                decoder.setOnPartialImageListener { true } // عکس ناقص هم با آنچه رسیده تحویل شود
                val long = maxOf(info.size.width, info.size.height)
                if (long > maxEdge) {
                    // Both edges share one factor to keep the aspect ratio: 4000x3000 with 2048
                    // gives 0.512 and 2048x1536.
                    val f = maxEdge.toFloat() / long
                    decoder.setTargetSize(
                        (info.size.width * f).toInt().coerceAtLeast(1),
                        (info.size.height * f).toInt().coerceAtLeast(1),
                    )
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // Bitmap قابل crop
                decoder.isMutableRequired = false
            }
        } else {
            // پیش از P: خواندنِ ابعاد، سپس کاهشِ نمونه‌برداری با توان‌های ۲ تا زیرِ سقف
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            val long = maxOf(bounds.outWidth, bounds.outHeight)
            // Sampling stops while the sampled edge is still at least maxEdge, so the result can
            // stay above the cap: a 5000 edge with 2048 gives sample 2, about 2500. If the bounds
            // could not be read, the edges are -1 and sample stays 1.
            while (long / (sample * 2) >= maxEdge) sample *= 2
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }?.let { rotate(context, uri, it) }
        }
    } catch (e: OutOfMemoryError) {
        Log.w(TAG, "حافظه برای خواندن عکس کم آمد: $uri", e)
        null
    } catch (e: Exception) {
        Log.w(TAG, "خواندن عکس ناموفق: $uri", e)
        null
    }

    /** چرخشِ EXIF. [bmp] دست نخورده برمی‌گردد وقتی چیزی برای چرخاندن نیست یا خواندنِ EXIF شکست بخورد. */
    private fun rotate(context: Context, uri: Uri, bmp: Bitmap): Bitmap = try {
        val deg = context.contentResolver.openInputStream(uri)?.use { input ->
            when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        if (deg == 0f) bmp
        else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(deg) }, true)
            .also { if (it !== bmp) bmp.recycle() }
    } catch (e: Exception) { bmp }

    /** مربعِ برش روی بوم: مرکز از [crop] (پیش‌فرض وسط)، ضلع نسبتی از بُعدِ کوتاه‌تر، محدود به مرزِ تصویر. */
    fun squareOf(w: Int, h: Int, crop: Crop?): Rect {
        val shortest = min(w, h)
        // The fraction is held to 0.05..1 before scaling, so a 600-pixel short edge gives a side
        // of 30 to 600 pixels.
        val side = ((crop?.side ?: 1f).coerceIn(0.05f, 1f) * shortest).toInt().coerceIn(1, shortest)
        // Clamping keeps the square inside the bitmap. w - side is never negative because side is
        // at most the shorter edge. For example, w 1000, side 300 and cx 0.95 give 800, which is
        // clamped to 700.
        val left = ((crop?.cx ?: 0.5f) * w - side / 2f).toInt().coerceIn(0, w - side)
        val top = ((crop?.cy ?: 0.5f) * h - side / 2f).toInt().coerceIn(0, h - side)
        return Rect(left, top, left + side, top + side)
    }

    /**
     * عکس [uri] را آماده و در پوشهٔ کَشِ ارسال می‌نویسد؛ فایلِ ساخته‌شده یا null برمی‌گردد.
     */
    fun prepare(context: Context, uri: Uri, crop: Crop?): File? {
        var src: Bitmap? = null
        var cropped: Bitmap? = null
        var scaled: Bitmap? = null
        return try {
            val dir = File(context.cacheDir, "ch_photos").apply { mkdirs() }
            // Sweeping runs before the new file is written, so only earlier outputs can be
            // removed.
            sweep(dir)
            src = decodeOriented(context, uri, DECODE_EDGE) ?: return null
            val r = squareOf(src.width, src.height, crop)
            cropped = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height())
            // The square is only shrunk to OUT_EDGE, never enlarged.
            val side = min(r.width(), OUT_EDGE)
            scaled = if (cropped.width == side) cropped else Bitmap.createScaledBitmap(cropped, side, side, true)
            // The random part keeps two calls in the same millisecond from sharing a name.
            val file = File(dir, "photo-${System.currentTimeMillis()}-${(Math.random() * 1e9).toLong()}.jpg")
            file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            // An empty file means compress wrote nothing, so it is removed rather than returned.
            if (file.length() > 0) file else { file.delete(); null }
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "حافظه برای آماده‌سازی عکس کم آمد", e)
            null
        } catch (e: Exception) {
            Log.w(TAG, "آماده‌سازی عکس کانال ناموفق: $uri", e)
            null
        } finally {
            // بیت‌مپ‌ها ممکن است شیءِ مشترک باشند؛ distinct هر کدام را فقط یک بار بازیافت می‌کند
            listOfNotNull(scaled, cropped, src)
                .distinct()
                .forEach { runCatching { it.recycle() } }
        }
    }

    /** پاک‌سازی پوشهٔ ارسال: فایل‌های قدیمی‌تر از نیم‌روز پاک می‌شوند. */
    private fun sweep(dir: File) {
        // Twelve hours is 43,200,000 ms.
        val cutoff = System.currentTimeMillis() - 12 * 60 * 60_000L
        dir.listFiles()?.forEach { f -> if (f.lastModified() < cutoff) f.delete() }
    }
}
