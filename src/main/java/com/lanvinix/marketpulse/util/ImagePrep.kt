/*
 * Shrinks a picked image so its long edge is at most about 1600 px and writes it as a quality-85
 * JPEG in the cache's outgoing folder. compress runs on the IO dispatcher and calls decode. On API
 * 28 and above, decode uses ImageDecoder. Below that, it does a two-pass BitmapFactory sample and
 * then applyExifRotation. Exceptions are logged and turn into a null result.
 */
package com.lanvinix.marketpulse.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("UseKtx")
object ImagePrep {

    private const val TAG = "PulseApp"

    private const val MAX_EDGE = 1600
    private const val QUALITY = 85

    suspend fun compress(context: Context, uri: Uri, index: Int): File? = withContext(Dispatchers.IO) {
        try {
            // A failed decode returns null before any file is created.
            val src = decode(context, uri) ?: return@withContext null
            val dir = File(context.cacheDir, "outgoing").apply { mkdirs() }
            // The timestamp plus the caller's index keeps file names apart for images handled in
            // the same millisecond.
            val out = File(dir, "chart-${System.currentTimeMillis()}-$index.jpg")
            FileOutputStream(out).use { stream ->
                src.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)
            }
            src.recycle()
            // An empty output file is deleted and null returned, so callers never get a zero-byte
            // image.
            if (out.length() > 0) out else { out.delete(); null }
        } catch (e: Exception) {
            Log.w(TAG, "آماده\u200cسازی تصویر ناموفق بود: $uri", e)
            null
        }
    }

    @SuppressLint("NewApi")
    private fun decode(context: Context, uri: Uri): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.setOnPartialImageListener { true }
                val longEdge = maxOf(info.size.width, info.size.height)
                // The scale keeps the aspect ratio: 4000x3000 gives 0.4 and a target of 1600x1200,
                // while smaller images decode at full size.
                if (longEdge > MAX_EDGE) {
                    val scale = MAX_EDGE.toFloat() / longEdge
                    decoder.setTargetSize(
                        (info.size.width * scale).toInt().coerceAtLeast(1),
                        (info.size.height * scale).toInt().coerceAtLeast(1),
                    )
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
            }
        } else {
            // The first pass reads only the dimensions. If that read fails, longEdge is not
            // positive and sample stays 1.
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, bounds)
            }
            var sample = 1
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            // sample doubles until the edge fits, so a 4000 px edge gives 4 and a 1000 px result;
            // power-of-two steps can land well under 1600.
            while (longEdge / sample > MAX_EDGE) sample *= 2
            val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
            context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, opts)
            }?.let { applyExifRotation(context, uri, it) }
        }
    }

    /**
     * Opens a third stream to read the EXIF orientation and returns a rotated copy. If reading
     * EXIF or rotating fails, the original bitmap comes back unchanged.
     */
    private fun applyExifRotation(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        val degrees = try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val orientation = ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) {
            Log.w(TAG, "خواندن چرخش EXIF ناموفق", e)
            return bitmap
        }
        if (degrees == 0f) return bitmap
        return try {
            val matrix = android.graphics.Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            // createBitmap may hand back the same object, so the source is recycled only when a
            // new bitmap was made.
            if (rotated != bitmap) bitmap.recycle()
            rotated
        } catch (e: Exception) {
            Log.w(TAG, "خواندن چرخش EXIF ناموفق", e)
            bitmap
        }
    }

}
