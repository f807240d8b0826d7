package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downscale + re-encode oversized images before they are sent.
 *
 * Decode to ≤[MAX_EDGE]px, EXIF upright, JPEG q[QUALITY]. Transparent images
 * go as PNG, or as WebP if PNG does not fit. Small originals that could be
 * stripped of metadata are kept as they are. When compression fails, the
 * original bytes are sent if they are at hand; otherwise the refusal is
 * [OutboxMedia.TooBig] or an [IOException].
 */
object PhotoCompress {
    /**
     * Log tag used for every photo line, so compression shows up alongside the other outbox
     * messages.
     */
    private const val TAG = "ChannelOutbox"

    /** Longest edge after downscaling. */
    const val MAX_EDGE = 2560

    /** JPEG quality of the output image. */
    const val QUALITY = 82

    /**
     * Stripped originals this size or smaller, within [MAX_EDGE] and the limit,
     * are kept without decoding.
     */
    const val SMALL_BYTES = 400 * 1024L

    /** WebP encoder: WEBP_LOSSY on API 30+, the deprecated WEBP before. */
    internal fun webpLossy(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
        else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP

    /**
     * OTHER has an empty mime. keep() is reached only when a stripped copy exists, and one exists
     * only for JPEG, PNG or WebP, so that empty mime is never sent.
     */
    internal enum class Fmt(val mime: String, val label: String) {
        JPEG("image/jpeg", "jpeg"), PNG("image/png", "png"),
        WEBP("image/webp", "webp"), OTHER("", "other"),
    }

    /**
     * A null mime or name means the bytes go out under the original type and file name.
     */
    class Out(val bytes: ByteArray, val mime: String?, val name: String?)

    private val PNG_SIG = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        '\r'.code.toByte(), '\n'.code.toByte(), 26, '\n'.code.toByte(),
    )

    // Single daemon thread: photo encodes run one at a time.
    private val dispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chan-photo").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /** Compresses the photo on the photo dispatcher; see the class description. */
    suspend fun shrink(
        ctx: Context, uri: Uri, raw: ByteArray?, inSize: Long, name: String, limit: Long,
    ): Out = withContext(dispatcher) {
        val t0 = SystemClock.elapsedRealtime()
        // Without raw, only the first 16 bytes are read, and only for sniff(). A failed open gives
        // an empty array, which sniffs as OTHER.
        val bytes = raw ?: runCatching { open(ctx, uri, null).use { ByteArray(16).also { buf -> it.read(buf) } } }
            .getOrDefault(ByteArray(0))
        val fmt = sniff(bytes)
        var dims = "?" // known only after reading the header
        var optimized: ByteArray? = null
        // raw!! holds because every call sits behind a raw != null check.
        val keep = { s: String ->
            Out(optimized ?: raw!!, fmt.mime, null).also { out -> done(fmt, dims, raw, inSize, t0, out, s) }
        }
        try {
            // dims from the header alone, without a full pixel decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A failed header read leaves longEdge ≤ 0. Every size-based keep then fails its
            // 1..MAX_EDGE test, and the image is decoded instead.
            runCatching { open(ctx, uri, raw).use { BitmapFactory.decodeStream(it, null, bounds) } }
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            if (longEdge > 0) dims = "${bounds.outWidth}x${bounds.outHeight}"
            // The original without its metadata, where that is possible.
            val stripped = raw?.let { original ->
                when (fmt) {
                    // Stripping APP1 drops the EXIF orientation, so a rotated JPEG would show
                    // sideways. Only upright ones qualify.
                    Fmt.JPEG -> if (uprightJpeg(original)) stripJpeg(original) else null
                    Fmt.PNG -> stripPng(original)
                    // WebP is never rewritten. The original counts as stripped only when it
                    // carries no metadata.
                    Fmt.WEBP -> if (webpWithoutMeta(original)) original else null
                    else -> null
                }
            }
            // Set before decoding, so the OOM handler can still send the stripped copy.
            optimized = stripped
            // Small, strippable originals within the edge cap and the limit are kept as they are.
            if (raw != null && stripped != null && longEdge in 1..MAX_EDGE && raw.size.toLong() <= limit &&
                raw.size <= SMALL_BYTES
            ) {
                return@withContext keep("kept: small")
            }
            // An image that can not be decoded goes out as the original.
            ensureActive()
            val bmp = decode(ctx, uri, raw, MAX_EDGE) ?: return@withContext fallback(
                raw, stripped, inSize, limit, fmt, dims, t0, "not decodable"
            )
            try {
                ensureActive()
                // Differs from dims when decode scaled the image down.
                val size = "${bmp.width}x${bmp.height}" // decode may have scaled it down
                // hasAlpha() only says the config can hold alpha. The pixel scan confirms that
                // some pixel is actually not opaque.
                val alpha = bmp.hasAlpha() && hasTransparency(bmp)
                if (alpha) {
                    // Keep the stripped original if allowed, else try PNG first, WebP second.
                    if (raw != null && stripped != null && longEdge in 1..MAX_EDGE &&
                        raw.size.toLong() <= limit
                    ) return@withContext keep("kept: transparent")
                    // PNG is lossless, so the quality argument has no effect.
                    val png = encode(bmp, Bitmap.CompressFormat.PNG, 100)
                    if (png != null && png.size <= limit) return@withContext Out(
                        png, Fmt.PNG.mime, renamed(name, "png")
                    ).also { done(fmt, dims, raw, inSize, t0, it, "png $size, transparent") }
                    val webp = encode(bmp, webpLossy(), QUALITY)
                    if (webp != null && webp.size <= limit) return@withContext Out(
                        webp, Fmt.WEBP.mime, renamed(name, "webp")
                    ).also { done(fmt, dims, raw, inSize, t0, it, "webp $size q$QUALITY, transparent") }
                    // Too big either way: fall back to the original.
                    return@withContext fallback(
                        raw, stripped, inSize, limit, fmt, dims, t0, "transparent, too big"
                    )
                }
                // Opaque: encode a q82 JPEG; keep the stripped original if it is not larger.
                val jpeg = encode(bmp, Bitmap.CompressFormat.JPEG, QUALITY)
                    ?: return@withContext fallback(
                        raw, stripped, inSize, limit, fmt, dims, t0, "encode failed"
                    )
                // The stripped original wins only when it is no larger than the q82 JPEG and
                // within both the edge cap and the limit.
                if (raw != null && stripped != null && longEdge in 1..MAX_EDGE && raw.size.toLong() <= limit &&
                    stripped.size <= jpeg.size
                ) {
                    return@withContext keep("kept: smaller than q$QUALITY")
                }
                if (jpeg.size > limit) return@withContext fallback(
                    raw, stripped, inSize, limit, fmt, dims, t0, "still too big"
                )
                Out(jpeg, Fmt.JPEG.mime, renamed(name, "jpg"))
                    .also { done(fmt, dims, raw, inSize, t0, it, "jpeg $size q$QUALITY") }
            } finally {
                // Runs on every return inside the try, including the fallbacks.
                bmp.recycle()
            }
        } catch (_: OutOfMemoryError) {
            Log.w(TAG, "photo: out of memory, sending as before")
            // optimized is still null if the OOM came before stripping, and then raw goes out
            // unchanged.
            fallback(raw, optimized, inSize, limit, fmt, dims, t0, "out of memory") // beats an OOM crash
        }
    }

    /** Small decode (long edge ≤ 640px) for previews; null if it fails. */
    fun preview(ctx: Context, uri: Uri): OutboxMedia.Preview? = try {
        decode(ctx, uri, null, 640)?.let { OutboxMedia.Preview(it, it.width, it.height) }
    } catch (_: OutOfMemoryError) {
        null
    }

    /**
     * Opens a fresh stream on each call. Without raw, the uri is read once per pass: header,
     * pixels, EXIF.
     */
    internal fun open(ctx: Context, uri: Uri, raw: ByteArray?): InputStream =
        if (raw != null) ByteArrayInputStream(raw)
        else ctx.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("uri")

    /**
     * The bitmap to encode, at most [maxEdge] on its long edge, EXIF-upright.
     * Android 9+: ImageDecoder with a target size, software allocation and
     * partial images accepted; older versions decode with BitmapFactory.
     * Decode failures yield null; OutOfMemoryError is passed to the caller.
     */
    internal fun decode(ctx: Context, uri: Uri, raw: ByteArray?, maxEdge: Int): Bitmap? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = if (raw != null) ImageDecoder.createSource(ByteBuffer.wrap(raw))
            else ImageDecoder.createSource(ctx.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val w = info.size.width
                val h = info.size.height
                if (maxOf(w, h) > maxEdge) {
                    // Keeps the aspect ratio. 4000x3000 with maxEdge 2560 → 2560x1920.
                    // coerceAtLeast(1) stops a very thin image from reaching 0.
                    if (w >= h) decoder.setTargetSize(maxEdge, (h.toDouble() * maxEdge / w).roundToInt().coerceAtLeast(1))
                    else decoder.setTargetSize((w.toDouble() * maxEdge / h).roundToInt().coerceAtLeast(1), maxEdge)
                }
                // Software memory, so that getPixels() and compress() can read the pixels.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
                // Returning true keeps a truncated image instead of failing the decode.
                decoder.setOnPartialImageListener { true } // accept partially decoded images
            }
        } else {
            decodeLegacy(ctx, uri, raw, maxEdge)
        }
    } catch (e: OutOfMemoryError) {
        throw e // callers handle OOM themselves
    } catch (e: Exception) {
        Log.w(TAG, "photo decode failed: $e")
        null
    }

    private fun decodeSampled(ctx: Context, uri: Uri, raw: ByteArray?, sample: Int): Bitmap? =
        open(ctx, uri, raw).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }

    private fun decodeLegacy(ctx: Context, uri: Uri, raw: ByteArray?, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(ctx, uri, raw).use { BitmapFactory.decodeStream(it, null, bounds) }
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // An unreadable header ends the decode here.
        if (longEdge <= 0) return null
        var sample = 1 // power of two; one more halving would drop the long edge below maxEdge
        // Example: longEdge 6000, maxEdge 2560 → sample 2, giving about 3000px. The matrix below
        // then scales that to 2560.
        while (longEdge / (sample * 2) >= maxEdge) sample *= 2
        // On OOM, retry with one more halving.
        val src = try {
            decodeSampled(ctx, uri, raw, sample)
        } catch (_: OutOfMemoryError) {
            // A second OutOfMemoryError is not caught here and reaches the caller.
            decodeSampled(ctx, uri, raw, sample * 2)
        } ?: return null
        // An unreadable EXIF block counts as upright.
        val orientation = runCatching {
            open(ctx, uri, raw).use { orientationOf(it) }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        val big = maxOf(src.width, src.height)
        // Uniform scale, applied before the orientation steps.
        if (big > maxEdge) matrix.postScale(maxEdge.toFloat() / big, maxEdge.toFloat() / big)
        when (orientation) { // EXIF orientation as matrix steps
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        // No scaling or orientation needed, so the decoded bitmap is returned without a copy.
        if (matrix.isIdentity) return src
        val oriented = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        // createBitmap can hand back src itself, and that one must not be recycled.
        if (oriented !== src) src.recycle()
        return oriented
    }

    /** EXIF orientation of the stream, [ExifInterface.ORIENTATION_NORMAL] if absent. */
    private fun orientationOf(input: InputStream): Int =
        ExifInterface(input).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )

    /** True when the JPEG's EXIF orientation is normal or undefined, so dropping EXIF keeps it upright. */
    internal fun uprightJpeg(raw: ByteArray): Boolean =
        runCatching {
            orientationOf(ByteArrayInputStream(raw))
                .let { it == ExifInterface.ORIENTATION_NORMAL || it == ExifInterface.ORIENTATION_UNDEFINED }
        }.getOrDefault(false)

    internal fun encode(b: Bitmap, f: Bitmap.CompressFormat, q: Int): ByteArray? {
        // 512 KB is only the starting capacity. The stream grows as needed.
        val o = ByteArrayOutputStream(512 * 1024)
        return if (b.compress(f, q, o)) o.toByteArray() else null
    }

    internal fun hasTransparency(b: Bitmap): Boolean =
        run {
            val row = IntArray(b.width)
            (0 until b.height).any { y ->
                b.getPixels(row, 0, b.width, 0, y, b.width, 1)
                // Alpha is the top byte of the ARGB int. A single pixel below 0xff counts as
                // transparent.
                row.any { it ushr 24 != 0xff }
            }
        }

    internal fun renamed(name: String, ext: String): String {
        // it > 0 keeps names like ".jpg" whole. "IMG_1.HEIC" becomes "IMG_1.jpg", and a blank base
        // becomes "photo".
        val base = name.lastIndexOf('.').let { if (it > 0) name.substring(0, it) else name }
        return (base.ifBlank { "photo" }) + "." + ext
    }

    /**
     * Rounds to the nearest KB: 1536 → 2KB. A negative size prints "?".
     */
    internal fun kb(n: Long): String = if (n < 0) "?" else "${(n + 512) / 1024}KB"

    /**
     * Out-of-range reads give "", so short inputs fail the comparisons.
     */
    private fun ascii(b: ByteArray, from: Int, len: Int): String =
        if (b.size >= from + len) String(b, from, len, Charsets.US_ASCII) else ""

    internal fun sniff(b: ByteArray): Fmt = when {
        b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> Fmt.JPEG
        b.size >= 8 && (0 until 8).all { b[it] == PNG_SIG[it] } -> Fmt.PNG
        // Bytes 4–7 hold the RIFF size and are not checked.
        ascii(b, 0, 4) == "RIFF" && ascii(b, 8, 4) == "WEBP" -> Fmt.WEBP
        else -> Fmt.OTHER
    }

    /** JPEG without APP1, APP13 and COM segments; null if malformed. */
    internal fun stripJpeg(b: ByteArray): ByteArray? {
        if (b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return null
        val out = ByteArrayOutputStream(b.size)
        out.write(b, 0, 2)
        var p = 2
        while (p + 1 < b.size) {
            if (b[p] != 0xFF.toByte()) return null // misalignment → keep the file
            val m = b[p + 1].toInt() and 0xFF
            // 0xFF fill bytes may pad between markers.
            if (m == 0xFF) { p++; continue }
            if (m == 0xD9) { out.write(b, p, 2); return out.toByteArray() }
            // RST0–7 and TEM are standalone markers with no length field.
            if (m in 0xD0..0xD7 || m == 0x01) { out.write(b, p, 2); p += 2; continue }
            if (p + 3 >= b.size) return null
            // The big-endian length counts its own two bytes, so anything below 2 is malformed.
            var sz = ((b[p + 2].toInt() and 0xFF) shl 8) or (b[p + 3].toInt() and 0xFF)
            if (sz < 2 || p + 2 + sz > b.size) return null
            // Adds the two marker bytes so that sz spans the whole segment.
            sz += 2
            // Drops APP1 (EXIF/XMP), APP13 and COM. Every other segment is copied.
            if (m != 0xE1 && m != 0xED && m != 0xFE) out.write(b, p, sz)
            p += sz
            if (m == 0xDA) { // copy entropy-coded data up to the next marker
                var q = p
                while (true) {
                    if (q + 1 >= b.size) return null
                    if (b[q] == 0xFF.toByte()) {
                        val n = b[q + 1].toInt() and 0xFF
                        // Stuffed FF00 and RST markers belong to the scan. Any other marker ends
                        // it.
                        if (n == 0 || n in 0xD0..0xD7) q += 2 else if (n != 0xFF) break else q++
                    } else q++
                }
                out.write(b, p, q - p)
                p = q
            }
        }
        return null // no EOI → keep the original
    }

    /** PNG without tEXt/zTXt/iTXt/tIME chunks; null if malformed or carrying eXIf. */
    internal fun stripPng(b: ByteArray): ByteArray? {
        // Needs the signature and at least one 12-byte chunk.
        if (b.size < 8 + 12 || sniff(b) != Fmt.PNG) return null
        val out = ByteArrayOutputStream(b.size)
        out.write(b, 0, 8)
        var p = 8
        while (true) {
            if (p + 12 > b.size) return null
            // Read as a Long, so a length above Int.MAX_VALUE cannot go negative and fails the end
            // check instead.
            val len = ((b[p].toLong() and 0xFF) shl 24) or
                ((b[p + 1].toLong() and 0xFF) shl 16) or
                ((b[p + 2].toLong() and 0xFF) shl 8) or
                (b[p + 3].toLong() and 0xFF)
            // 12 = 4 length + 4 type + 4 CRC.
            val end = p + 12 + len
            if (end > b.size) return null
            val type = ascii(b, p + 4, 4)
            if (type == "eXIf") return null // EXIF chunk → keep the original
            if (type != "tEXt" && type != "zTXt" && type != "iTXt" && type != "tIME") {
                out.write(b, p, (12 + len).toInt())
            }
            p = end.toInt()
            // Chunks after IEND are discarded.
            if (type == "IEND") return out.toByteArray()
        }
    }

    /** True for simple WebP (VP8/VP8L) and for VP8X without its metadata flags. */
    internal fun webpWithoutMeta(b: ByteArray): Boolean = when (ascii(b, 12, 4)) {
        "VP8X" -> b.size > 20 && (b[20].toInt() and 0xC) == 0
        "VP8 ", "VP8L" -> true
        else -> false
    }

    private fun fallback(
        raw: ByteArray?, stripped: ByteArray?, inSize: Long, limit: Long,
        fmt: Fmt, dims: String, t0: Long, s: String,
    ): Out {
        // The output keeps its original type. It is the stripped copy when one exists.
        if (raw != null) return Out(stripped ?: raw, null, null)
            .also { done(fmt, dims, raw, inSize, t0, it, "original, $s") }
        // Without raw, the error says too big only when the input is over the limit.
        if (inSize > limit) throw OutboxMedia.TooBig(inSize)
        throw IOException("photo not readable: $s")
    }

    private fun done(fmt: Fmt, dims: String, raw: ByteArray?, inSize: Long, t0: Long, out: Out, s: String) {
        val laneTag = fmt.label
        // The raw size when the bytes are at hand, otherwise the size given by the caller.
        val inb = kb(raw?.size?.toLong() ?: inSize)
        val outLane = out.mime?.substringAfter('/') ?: "as is"
        val outb = kb(out.bytes.size.toLong())
        val ms = SystemClock.elapsedRealtime() - t0
        Log.i(TAG, "photo: $laneTag $dims $inb -> $outLane $outb ($s, $ms ms)")
    }
}
