/*
 * Keeps chart images as sealed files under the app cache directory and returns their decrypted
 * bytes or file URIs. Each remote path maps to one `.sec` file name; ensure() downloads and seals
 * a missing file under a per-path mutex, and bytes() or readSecure() decrypt it through SecureBox.
 * Decrypted bytes go into PlainCache keyed by absolute file path, so every writer and reader must
 * use the same path string. prune(), drop(), wipe() and dropMemory() trim disk and memory, and
 * migratePlain() seals or removes unsealed files left in the directory.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import android.net.Uri
import android.util.Log
import com.lanvinix.marketpulse.v6.secure.SecureBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Disk-backed sealed image cache.
 *
 * Recently decrypted plaintext bytes are kept in an in-memory cache that is
 * cleared by dropMemory() and wipe().
 */
object ImageCache {
    private val TAG: String
        get() = "ChartApp"
    private const val DIR = "charts"

    /** Sealed marker: `<name>.sec`. */
    private const val EXT = ".sec"

    /** Per-image size cap. */
    private const val MAX_BYTES = 8L * 1024L * 1024L

    /**
     * One mutex per absolute file path, so concurrent callers for the same chart download it once.
     * Entries are removed only by prune().
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    private val plainCache = PlainCache()

    /** نام فایل امن برای مسیر چارت (همان بخش آخر URL). */
    private fun fileFor(ctx: Context, remotePath: String): File {
        // Uses the last URL segment, or the path's hash when that segment is blank, e.g. "/c/"
        // gives "" and then a hash string such as "-1234"; '-' survives the filter below.
        val base = remotePath.substringAfterLast('/').ifBlank { remotePath.hashCode().toString() }
        // Any character outside letters, digits, '.', '_' and '-' becomes '_', so "/img/a b.png"
        // maps to "a_b.png.sec".
        val file = File(dirOf(ctx), base.replace(Regex("[^A-Za-z0-9._-]"), "_") + EXT)
        return file
    }

    /**
     * Returns the sealed file, downloading and sealing it first if absent; null means the download
     * or the write failed. An existing file is returned without checking that it decrypts.
     */
    private suspend fun ensure(ctx: Context, remotePath: String): File? = withContext(Dispatchers.IO) {
        val f = fileFor(ctx, remotePath)
        val key = f.absolutePath
        val lock = locks.getOrPut(key) { Mutex() }
        lock.withLock {
            if (!f.exists()) {
                val bytes = run download@{
                    val raw = download(ctx, remotePath) ?: return@download null
                    // A failed seal deletes any partial output so a later call retries rather than
                    // treating the file as present.
                    if (!SecureBox.writeFile(ctx, f, raw)) { f.delete(); null } else raw
                }
                // Fresh downloads are cached in memory so the caller does not decrypt the file
                // just written.
                plainCache.put(f.absolutePath, bytes ?: return@withLock null)
                f
            } else f

        }
    }

    private fun dirOf(ctx: Context): File =
        File(ctx.cacheDir, DIR).apply { mkdirs() }

    /**
     * دانلود کامل در حافظه با سقف ۸ مگابایت.
     *
     * کوکی سشن فقط برای میزبان خودمان فرستاده می‌شود. پاسخ ناقص، خالی یا
     * بزرگ‌تر از سقف null برمی‌گرداند.
     */
    private fun download(ctx: Context, remotePath: String): ByteArray? = try {
        // Relative paths get a fixed https origin prepended; full URLs pass through unchanged.
        val url = if (remotePath.startsWith("http")) remotePath else "https://www.chartapp.example" + remotePath
        // A malformed URL yields a null host, which is passed to isOurHost as is.
        val isOurs = Endpoints.isOurHost(runCatching { java.net.URL(url).host }.getOrNull())
        DirectNetwork.perform(ctx, url, retrySafe = true, budgetMs = 90_000) { attempt ->
            val conn = attempt.conn
            conn.requestMethod = "GET"
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "ChartAppVIP-Android")
            // The session cookie is attached only when the host check passed.
            if (isOurs) Session.cookieHeader(ctx)?.let { conn.setRequestProperty("Cookie", it) }
            val code = attempt.status()
            if (code !in 200..299) {
                Log.w(TAG, "دانلود نمودار ناموفق: $code $remotePath")
                null
            } else {
                val declared = conn.contentLengthLong
                // A declared length above the cap rejects the response before any body is read.
                if (declared > MAX_BYTES) null
                else if (declared > 0 && conn.contentEncoding.isNullOrBlank()) conn.inputStream.use { input ->
                    ByteArray(declared.toInt()).also { data ->
                        var filled = 0
                        // Reads into an exact-size array when the length is known and the body is
                        // unencoded; a short body ends the loop with null.
                        while (filled < data.size) {
                            val n = input.read(data, filled, data.size - filled)
                            if (n <= 0) return@perform null
                            filled += n
                        }

                        // A byte beyond the declared length means a mismatched response, so it is
                        // rejected.
                        if (input.read() != -1) return@perform null
                    }
                } else conn.inputStream.use { input ->
                    val out = ByteArrayOutputStream(declared.toInt().coerceIn(16 * 1024, 4 * 1024 * 1024))
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        // Checked after every chunk, so memory stays bounded near the cap plus one
                        // 32 KB buffer.
                        if (out.size() > MAX_BYTES) return@perform null
                    }

                    // An empty body counts as failure.
                    out.toByteArray().takeIf { it.isNotEmpty() }
                }
            }
        }

    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Cancellation is rethrown above so coroutine cancellation still propagates; other errors
        // log and give null.
        Log.w(TAG, "دانلود نمودار ناموفق", e); null
    }

    /** بایت‌های رمزگشایی‌شدهٔ نمودار؛ حداکثر دو بار تلاش. */
    suspend fun bytes(ctx: Context, remotePath: String): ByteArray? = withContext(Dispatchers.IO) {
        // Second pass exists for recovery: when decryption fails with a persistent key the file is
        // deleted, and the next ensure() downloads it again.
        repeat(2) {
            val f = ensure(ctx, remotePath) ?: return@withContext null
            // A memory hit skips decryption entirely.
            plainCache[f.absolutePath]?.let { return@withContext it }
            val plain = try {
                SecureBox.readFile(ctx, f)
            } catch (_: OutOfMemoryError) {
                Log.w(TAG, "ImageCache: out of memory reading ${f.name}")
                return@withContext null
            }
            if (plain != null) {
                plainCache.put(f.absolutePath, plain)
                return@withContext plain
            }
            // با کلید موقت فایل پاک نمی‌شود؛ نمودار فقط در حافظه گرفته می‌شود.
            if (SecureBox.temporaryKey) return@withContext fetchIntoMemory(ctx, remotePath, f)
            f.delete()
        }
        null
    }

    /**
     * Downloads without sealing and caches the plaintext under the existing file's path, so later
     * readSecure() calls on that URI hit memory.
     */
    private fun fetchIntoMemory(ctx: Context, remotePath: String, f: File): ByteArray? = try {
        val raw = download(ctx, remotePath)
        if (raw != null) {
            plainCache.put(f.absolutePath, raw)
            raw
        } else null
    } catch (_: OutOfMemoryError) {
        null
    }

    /** URI فایل رمزنگاری‌شده. */
    suspend fun uriOf(ctx: Context, remotePath: String): Uri? =
        ensure(ctx, remotePath)?.let { Uri.fromFile(it) }

    /** ذخیرهٔ اولیهٔ بایت‌های تصویر. */
    suspend fun put(ctx: Context, remotePath: String, plain: ByteArray): Uri? = withContext(Dispatchers.IO) {
        // Empty input is refused and nothing is written.
        if (plain.isEmpty()) {
            null
        } else {
            val file = fileFor(ctx, remotePath)
            if (!SecureBox.writeFile(ctx, file, plain)) {
                file.delete()
                null
            } else {
                // Caching the given plaintext avoids decrypting on the next read.
                plainCache.put(file.absolutePath, plain)
                Uri.fromFile(file)
            }

        }
    }

    /** حذف یک چارت: هم فایل رمزشده و هم نسخهٔ رمزگشاشده در حافظه. */
    fun drop(ctx: Context, remotePath: String) {
        // Memory entry goes first, then the file; the lock entry for the path is left in place.
        val f = fileFor(ctx, remotePath)
        plainCache.remove(f.absolutePath)
        f.delete()
    }

    /** آیا URI به یک فایل رمزشده در پوشهٔ چارت‌ها اشاره می‌کند. */
    fun isSecure(uri: Uri): Boolean =
        uri.scheme == "file" && uri.path?.let {
            // Only a path check: it requires a file URI, the `.sec` suffix and a "/charts/"
            // segment, and does not read the file.
            it.endsWith(EXT) && it.contains("/$DIR/")
        } == true

    /**
     * بایت‌های رمزگشایی‌شده فقط برای فایل‌های داخل پوشهٔ کش خودمان. اگر
     * رمزگشایی نشد null برمی‌گردد و، جز با کلید موقت، فایل پاک می‌شود.
     */
    fun readSecure(ctx: Context, uri: Uri): ByteArray? {
        // A memory hit returns before the directory check below.
        val path = uri.path ?: return null
        plainCache[path]?.let { return it }
        val file = File(path)
        // The file's parent must canonically equal the cache directory, so files in subfolders or
        // reached through ".." are rejected.
        if (file.parentFile?.canonicalPath != dirOf(ctx).canonicalPath) return null
        val plain = try {
            SecureBox.readFile(ctx, file)
        } catch (_: OutOfMemoryError) {
            Log.w(TAG, "ImageCache: out of memory reading ${file.name}")
            return null
        } ?: run {
            // Undecryptable files are deleted unless the key is temporary.
            if (!SecureBox.temporaryKey) file.delete()
            return null
        }
        plainCache.put(path, plain)
        return plain
    }

    /**
     * Default cap is 60 MB. Leftover .prefix, .tmp and .part files are removed first, then sealed
     * files are trimmed by age.
     */
    suspend fun prune(ctx: Context, maxBytes: Long = 60L * 1024L * 1024L): Unit = withContext(Dispatchers.IO) {
        val files = dirOf(ctx).listFiles()?.toList().orEmpty().filter { it.isFile }
        if (files.isEmpty()) return@withContext

        // Clears the lock and memory entries for a path; the callers delete the file themselves.
        suspend fun delete(path: String) {
            locks.remove(path)
            plainCache.remove(path)
        }
        // فایل‌های نیمه‌کاره پاک می‌شوند.
        val vault = dirOf(ctx)
        files.filter { f ->
            f.absolutePath.startsWith(vault.absolutePath) &&
                (f.name.endsWith(".prefix") || f.name.endsWith(".tmp") ||
                 f.name.endsWith(".part"))
        }.forEach { f ->
            val key = f.absolutePath
            // Takes the path's mutex when one exists so a running ensure() for that file finishes
            // first.
            locks[key]?.withLock { delete(key); f.delete() } ?: run { delete(key); f.delete() }

        }
        // اگر از سقف بیشتر شد، قدیمی‌ترین فایل‌ها تا نصف سقف پاک می‌شوند.
        val sealed = files.filter { it.name.endsWith(EXT) }
        val total = sealed.sumOf { it.length() }
        // Totals below the cap leave sealed files untouched; a total exactly at the cap is
        // trimmed.
        if (total < maxBytes) return@withContext
        // Oldest first until the running total reaches half the cap. With a 60 MB cap and files of
        // 20, 20, 20 and 10 MB (70 MB), the first two go (70→50→30) and the rest stay.
        sealed.sortedBy { it.lastModified() }.fold(total) { after, f ->
            if (after <= maxBytes / 2) return@fold after
            val key = f.absolutePath
            val size = f.length()
            // The size is read before deletion so the running total shrinks by the real file
            // length.
            locks[key]?.withLock { delete(key); f.delete() } ?: run { delete(key); f.delete() }
            after - size
        }

    }

    /**
     * مهاجرت فایل‌های نمودارِ قدیمی و ساده.
     *
     * هر فایلِ سالم، رمزنگاری یا حذف می‌شود؛ هیچ کپی ساده‌ای پس از آن
     * نمی‌ماند. فایل خراب هم پاک می‌شود.
     */
    fun migratePlain(ctx: Context) {
        val dir = dirOf(ctx)
        val plain = dir.listFiles()?.toList().orEmpty().filter {
            // Sealed files and in-progress .part/.tmp files are skipped; everything else counts as
            // plain.
            it.isFile && !it.name.endsWith(EXT) &&
                !it.name.endsWith(".part") && !it.name.endsWith(".tmp")
        }
        if (plain.isEmpty()) return
        var ok = 0
        plain.forEach { old ->
            try {
                val n = old.length()
                // Empty files and files over the cap are not sealed and are only deleted.
                if (n in 1..MAX_BYTES) {
                    val out = File(old.parentFile, old.name + EXT)
                    // An already existing sealed twin counts as success without rewriting.
                    if (!out.exists()) {
                        if (SecureBox.writeFile(ctx, out, old.readBytes())) ok++
                    } else ok++
                }
            } catch (_: Throwable) {
                // خراب یا ناخوانا: در هر حال پاک می‌شود.
            }
            // Runs for every plain file, sealed or not, so no plaintext copy remains.
            old.delete()
        }
        Log.i(TAG, "ImageCache: encrypted $ok of ${plain.size} old plain images")
    }

    /**
     * خود-آزمون رمز (فقط دیباگ). یک JPEG واقعی می‌سازد، رفت‌وبرگشت رمزنگاری
     * را بررسی و زمان رمزگشایی و decode را اندازه می‌گیرد، و مطمئن می‌شود
     * فایل دست‌کاری‌شده رد می‌شود.
     */
    fun selfCheck(ctx: Context) {
        // Returns at once unless the app is debuggable.
        if (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        val f = File(dirOf(ctx), "selfcheck-${System.nanoTime()}${EXT}")
        val pngPath = File(ctx.cacheDir, "selfcheck-plain.jpg")
        val problems = mutableListOf<String>()
        try {
            val w = 1200; val h = 900
            val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
            // Fixed seed makes the test image and its JPEG size repeatable between runs.
            val rnd = java.util.Random(7)
            val px = IntArray(w * h) { if (it % 7 == 0) rnd.nextInt() or -0x1000000 else (it % w) - 15720400 }
            bmp.setPixels(px, 0, w, 0, 0, w, h)
            val bos = java.io.ByteArrayOutputStream()
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, bos)
            val jpeg = bos.toByteArray()
            bmp.recycle()
            if (!SecureBox.writeFile(ctx, f, jpeg)) throw IllegalStateException("write")
            val uri = Uri.fromFile(f)
            if (!isSecure(uri)) problems += "isSecure"
            // Sealed output must be larger than the JPEG; an equal or smaller size is reported as
            // "not sealed".
            if (f.readBytes().size <= jpeg.size) problems += "not sealed"
            pngPath.writeBytes(jpeg)
            android.graphics.BitmapFactory.decodeFile(pngPath.absolutePath)?.recycle()

            var fresh: ByteArray? = null
            val decrypt = best {
                // The memory entry from writeFile's path is removed so the timing measures real
                // decryption.
                plainCache.remove(uri.path)
                fresh = readSecure(ctx, uri)
            }
            if (fresh?.contentEquals(jpeg) != true) problems += "roundtrip"
            val opt = android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 }
            var w2 = 0
            val decode = best {
                val b = fresh?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size, opt) }
                w2 = b?.width ?: 0; b?.recycle()
            }
            // inSampleSize 2 halves the width, so 1200 must decode as 600.
            if (w2 != w / 2) problems += "decode"

            val plainDecode = best {
                android.graphics.BitmapFactory.decodeFile(pngPath.absolutePath, opt)?.recycle()
            }

            // یک بیت تغییر کند باید رد شود.
            val tampered = f.readBytes().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
            f.writeBytes(tampered)
            plainCache.remove(uri.path)
            if (readSecure(ctx, uri) != null) problems += "tampered accepted"

            val detail = "jpeg ${jpeg.size / 1024} KB: decrypt ${ms(decrypt)} ms + " +

                "decode ${ms(decode)} ms; plain file decode ${ms(plainDecode)} ms"
            if (problems.isEmpty()) Log.i(TAG, "ImageCache: selfCheck OK ($detail)")
            else Log.e(TAG, "ImageCache: selfCheck FAILED: $problems ($detail)")
        } catch (e: Exception) {
            Log.e(TAG, "ImageCache: selfCheck FAILED: $e")
        } finally {
            f.delete(); pngPath.delete()
        }
    }

    /**
     * Runs the block three times and keeps the fastest duration in nanoseconds.
     */
    private inline fun best(block: () -> Unit): Long = (1..3).minOf {
        val t = System.nanoTime(); block(); System.nanoTime() - t
    }

    /**
     * Nanoseconds to milliseconds with one decimal, e.g. 2,345,000 ns gives "2.3".
     */
    private fun ms(ns: Long) = "%.1f".format(ns / 1e6)

    /** فقط کش حافظه را آزاد می‌کند. */
    fun dropMemory() {
        // Disk files and locks stay; the next read decrypts again.
        plainCache.evictAll()
    }

    /** پاک کردن همهٔ کش، در حافظه و روی دیسک. */
    fun wipe(ctx: Context) {
        plainCache.evictAll()
        // Deletes every entry inside the charts folder; the folder itself and the lock map remain.
        File(ctx.cacheDir, DIR).listFiles()?.forEach { it.deleteRecursively() }
    }

}
