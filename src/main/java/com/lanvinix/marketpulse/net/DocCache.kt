package com.lanvinix.marketpulse.net

import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.lanvinix.marketpulse.v6.secure.SecureBox
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.URL
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Document cache. Every cached document is stored only as [SecureBox] CTR
 * ciphertext behind a 20-byte header (4-byte magic + 16-byte IV), one file per
 * (path, name) in a per-document subdirectory of `cache/docs`.
 *
 * Plaintext exists only as short-lived copies: `docs/open` for [fetch],
 * `doc-view` for [openPrivate]; [dropOpenCopies] sweeps them.
 */
object DocCache {
    private const val TAG = "DocVault"

    /**
     * 0 means the latest attempt got no non-2xx status. It is volatile because downloads write it
     * on IO threads.
     */
    @Volatile var lastFailStatus = 0
        private set
    /**
     * The last byte is the format version, and validEnc and decryptTo require an exact match.
     */
    private val MAGIC = byteArrayOf(0x43, 0x48, 0x44, 0x01)   // "CHD" + v1
    private const val HEADER = 20                              // 4-byte magic + 16-byte IV

    private fun dirOf(context: Context) = File(context.cacheDir, "docs").apply { mkdirs() }

    // Subdirectory name for a document: sanitised last path segment without its extension.
    private fun subOf(remotePath: String): String {
        // For example, "/files/Q3 report.pdf" gives "Q3_report.pdf". The hash fallback applies
        // only when the path ends in '/', and it may start with '-'.
        val docId = remotePath.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { remotePath.hashCode().toString() }
        // Without a '.', the whole id is kept. The result is capped at 48 characters.
        return docId.substringBeforeLast('.').take(48)
    }

    // File name for a document: the sanitised display name, else the sanitised last path segment.
    private fun nameOf(remotePath: String, name: String): String {
        // The fallback is not trimmed or length-capped.
        val fallback = remotePath.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { remotePath.hashCode().toString() }
        return safeName(name, fallback)
    }

    private fun safeName(name: String, fallback: String): String {
        // Trimming dots and spaces turns names like "." or ".." into blanks, which then take the
        // fallback. The result is capped at 96 characters.
        val base = name.substringAfterLast('/').replace(UNSAFE, "_").trim('.', ' ').take(96)
        return base.ifBlank { fallback }
    }

    // Encrypted cache file of a document.
    private fun encFor(context: Context, remotePath: String, name: String): File {
        val sub = File(dirOf(context), subOf(remotePath)).apply { mkdirs() }
        val base = nameOf(remotePath, name)
        return File(sub, "$base$EXT")
    }

    // Plaintext siblings outside the encrypted document subdirectories:
    //  • docs/open  — decrypted copies handed out by [fetch];
    //  • docs/share — swept together with docs/open by [dropOpenCopies].
    private const val OPEN_DIR = "open"
    private const val SHARE_DIR = "share"
    /**
     * This directory lives directly in cacheDir, not under docs, so wipe removes it separately.
     */
    private const val VIEW_DIR = "doc-view"

    // Plaintext copy of a document under docs/open.
    private fun openCopyFor(context: Context, remotePath: String, name: String): File {
        val sub = File(File(dirOf(context), OPEN_DIR), subOf(remotePath)).apply { mkdirs() }
        return File(sub, nameOf(remotePath, name))
    }

    /**
     * Where the ciphertext of a document is kept: the shared encrypted cache, or with a temporary
     * key next to the open copy instead. There it sits under docs/open, so prune never counts it
     * and dropOpenCopies deletes it by age, like the open copies.
     */
    private fun sealedFor(context: Context, remotePath: String, name: String): File =
        if (SecureBox.temporaryKey) File(openCopyFor(context, remotePath, name).path + ".run.sec")
        else encFor(context, remotePath, name)

    /**
     * Returns a decrypted copy of the document under docs/open, downloading and
     * encrypting it first if no valid cache file exists, or null on failure.
     * A cache hit reports (size, size) through [onProgress]; a download reports
     * (bytesSoFar, totalBytes), totalBytes being the Content-Length.
     * If the cached file cannot be decrypted, it is downloaded once more.
     */
    suspend fun fetch(
        context: Context,
        remotePath: String,
        name: String,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): File? = withContext(Dispatchers.IO) {
        val enc = sealedFor(context, remotePath, name)
        if (validEnc(enc)) {
            // CTR keeps the length, so the plaintext size is the file size minus the header. For
            // example, a 1,000,000-byte document is stored as 1,000,020 bytes.
            val cached = enc.length() - HEADER
            onProgress?.invoke(cached, cached)
        } else {
            enc.delete()
            if (!download(context, remotePath, enc, onProgress)) return@withContext null
        }
        ensureActive()
        // Remove open copies older than 30 minutes before writing a new one.
        dropOpenCopies(context, olderThanMs = 30 * 60 * 1000L)
        val plain = openCopyFor(context, remotePath, name)
        if (decryptTo(context, enc, plain)) return@withContext plain
        // After a failed decrypt the cache file is downloaded and decrypted exactly once more.
        enc.delete()
        if (download(context, remotePath, enc, onProgress) && decryptTo(context, enc, plain)) plain else null
    }

    /**
     * Makes sure a valid encrypted cache file exists, downloading it if needed.
     * `fresh=true` discards any cached file and downloads it again.
     * [onProgress] as in [fetch].
     */
    suspend fun fetchSealed(
        context: Context,
        remotePath: String,
        name: String,
        fresh: Boolean = false,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val cached = sealedFor(context, remotePath, name)
        if (!fresh && validEnc(cached)) {
            val len = cached.length() - HEADER
            onProgress?.invoke(len, len)
            return@withContext true
        }
        // Deleting first means a failed download leaves no stale cache file behind.
        cached.delete()
        download(context, remotePath, cached, onProgress)
    }

    /**
     * Decrypts the document straight into [out], downloading it first if no
     * valid cache file exists. Returns the plaintext bytes written, or -1 on
     * failure. [onProgress] as in [fetch]; cancellable between chunks.
     */
    suspend fun copyTo(
        context: Context,
        remotePath: String,
        name: String,
        out: OutputStream,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Long = withContext(Dispatchers.IO) {
        val enc = sealedFor(context, remotePath, name)
        if (validEnc(enc)) {
            val len = enc.length() - HEADER
            onProgress?.invoke(len, len)
        } else {
            enc.delete()
            if (!download(context, remotePath, enc, onProgress)) return@withContext -1L
        }
        ensureActive()
        var written = -1L
        try {
            RandomAccessFile(enc, "r").use { raf ->
                val magic = ByteArray(4)
                raf.readFully(magic)
                if (!magic.contentEquals(MAGIC)) return@withContext -1L
                val iv = ByteArray(16)
                raf.readFully(iv)
                val buf = ByteArray(64 * 1024)
                var pos = 0L
                while (true) {
                    ensureActive()
                    val n = raf.read(buf)
                    if (n <= 0) break
                    // pos is the plaintext byte offset, so chunks of any size continue the same
                    // keystream that encryptStream used. The buffer is decrypted in place.
                    SecureBox.ctr(context, iv, pos, buf, 0, n)
                    out.write(buf, 0, n)
                    pos += n
                }
                out.flush()
                written = pos
            }
        } catch (e: Exception) {
            // On failure [out] may already hold part of the plaintext, but the result stays -1.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.w(TAG, "نوشتن نسخه بی\u200Cرمز در مقصد کاربر ناموفق", e)
        }
        written
    }

    /**
     * Decrypts the cached document into an app-private file under `doc-view`
     * and returns a read-only descriptor of it. The file name is deleted right
     * away; the open descriptor keeps the data readable. Returns null if no
     * valid cache file exists or decryption fails.
     */
    suspend fun openPrivate(
        context: Context, remotePath: String, name: String,
    ): ParcelFileDescriptor? = withContext(Dispatchers.IO) {
        val enc = sealedFor(context, remotePath, name)
        if (!validEnc(enc)) return@withContext null
        val dir = File(context.cacheDir, VIEW_DIR).apply { mkdirs() }
        val tmp = File(dir, UUID.randomUUID().toString())
        try {
            if (decryptTo(context, enc, tmp)) {
                ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY)
            } else null
        } catch (e: Exception) {
            Log.w(TAG, "باز کردن فایل محافظت\u200Cشده ناموفق بود", e); null
        } finally {
            // decryptTo leaves its `.tmp` sibling behind when it fails, so that file is removed
            // here too. The random name keeps concurrent opens apart.
            tmp.delete(); File(tmp.absolutePath + ".tmp").delete()
        }
    }

    // A cache file is valid if it is longer than the header and starts with MAGIC.
    private fun validEnc(f: File) = f.exists() && f.length() > HEADER &&
        runCatching { RandomAccessFile(f, "r").use { r -> ByteArray(4).also { r.readFully(it) }.contentEquals(MAGIC) } }
            .getOrDefault(false)

    // Streams the response body through encryptStream into a `.part` file and
    // renames it to [enc] on success. Non-2xx statuses are kept in lastFailStatus.
    private suspend fun download(
        context: Context,
        remotePath: String,
        enc: File,
        onProgress: ((Long, Long) -> Unit)?,
    ): Boolean {
        // The thread id in the name keeps two downloads of the same document on different threads
        // from writing into one `.part` file. Either way, the file is renamed onto enc only after
        // a complete, non-empty body.
        val part = File(enc.absolutePath + ".${Thread.currentThread().id}.part")
        // Taken here so the non-suspending read callback can check for cancellation.
        val callerContext = coroutineContext
        return try {
            // remotePath is appended as is, so it must start with '/'.
            val url = "https://www.docvault.example$remotePath"
            val http = DirectNetwork.perform(context, url,
                retrySafe = true, budgetMs = 90_000) { attempt ->
                val conn = attempt.conn
                conn.requestMethod = "GET"
                conn.readTimeout = 120_000
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", "DocVaultVIP-Android")
                // The session cookie is only sent to our own hosts.
                if (Endpoints.isOurHost(runCatching { URL(url).host }.getOrNull()))
                    Session.cookieHeader(context)?.let { conn.setRequestProperty("Cookie", it) }
                val status = attempt.status()
                // Reset once a status is read, so a failure from an earlier attempt is not
                // reported. If the request throws before a status is read, the previous value
                // stays.
                lastFailStatus = 0
                if (status !in 200..299) {
                    Log.w(TAG, "دانلود فایل پیوست ناموفق: $status $remotePath")
                    lastFailStatus = status
                    return@perform false
                }
                // This is -1 when the server sends no Content-Length, so onProgress may get a
                // negative total.
                val total = conn.contentLengthLong
                var lastReport = 0L
                onProgress?.invoke(0L, total)
                val plaintextBytes = conn.inputStream.use { raw ->
                    encryptStream(context, raw, part, beforeRead = {
                        callerContext.ensureActive()
                    }) { n ->
                        // At most one progress callback per 100 ms.
                        val now = SystemClock.elapsedRealtime()
                        // lastReport starts at 0 while elapsedRealtime counts from boot, so the
                        // first chunk is always reported.
                        if (now - lastReport >= 100L) {
                            lastReport = now
                            onProgress?.invoke(n, total)
                        }
                    }
                }
                // Final report, also for files finished within the first 100 ms.
                onProgress?.invoke(plaintextBytes, total)
                // An empty body counts as failure. validEnc would reject a header-only file
                // anyway.
                if (plaintextBytes <= 0L) { part.delete(); return@perform false }
                if (!part.renameTo(enc)) {
                    Log.w(TAG, "جابه\u200Cجایی فایلِ موقتِ پیوست ناموفق: $remotePath")
                    part.delete(); return@perform false
                }
                true
            }
            // A non-Boolean result from perform throws here, and the catch below turns that into
            // false.
            http as Boolean
        } catch (e: Exception) {
            // Cancellation must propagate, but the partial file is removed first.
            if (e is kotlinx.coroutines.CancellationException) { part.delete(); throw e }
            Log.w(TAG, "دانلود فایل پیوست ناموفق", e)
            part.delete()
            false
        }
    }

    /** Writes MAGIC, a fresh IV and the encrypted [input] to [out]. [beforeRead]
     *  runs before every read, [onChunk] gets the plaintext bytes so far.
     *  Returns the number of plaintext bytes. */
    private fun encryptStream(
        context: Context,
        input: InputStream,
        out: File,
        beforeRead: (() -> Unit)? = null,
        onChunk: ((Long) -> Unit)? = null,
    ): Long {
        val iv = SecureBox.newIv(); val buf = ByteArray(64 * 1024); var pos = 0L
        FileOutputStream(out).use { o ->
            o.write(MAGIC); o.write(iv)
            while (true) {
                beforeRead?.invoke()
                val n = input.read(buf); if (n <= 0) break
                SecureBox.ctr(context, iv, pos, buf, 0, n)
                o.write(buf, 0, n); pos += n
                onChunk?.invoke(pos)
            }
        }
        return pos
    }

    // Decrypts [enc] into a `.tmp` sibling of [out] and renames it to [out].
    // Returns false if the header magic does not match or anything fails.
    private fun decryptTo(
        context: Context, enc: File, out: File,
    ): Boolean {
        val tmp = File(out.absolutePath + ".tmp")
        return try {
            RandomAccessFile(enc, "r").use { raf ->
                val magic = ByteArray(4); raf.readFully(magic)
                // This returns before the `.tmp` file is created, and use still closes raf.
                if (!magic.contentEquals(MAGIC)) return false
                val iv = ByteArray(16); raf.readFully(iv)
                val buf = ByteArray(64 * 1024); var pos = 0L
                FileOutputStream(tmp).use { o ->
                    while (true) {
                        val n = raf.read(buf); if (n <= 0) break
                        SecureBox.ctr(context, iv, pos, buf, 0, n)
                        o.write(buf, 0, n); pos += n
                    }
                }
            }
            // The result of renameTo is the return value. If it fails, the `.tmp` file remains.
            out.delete(); tmp.renameTo(out)   // readers never see a half-written file
        } catch (e: Exception) { Log.w(TAG, "باز کردن فایل رمزی پیوست ناموفق", e); false }
    }

    /** Encrypts plaintext files left in the document subdirectories into `.sec`
     *  files and deletes the plaintext originals. `.sec`, `.part` and `.tmp`
     *  files are skipped. */
    fun migratePlain(context: Context) {
        val dirs = dirOf(context).listFiles()?.filter {
            it.isDirectory && it.name != OPEN_DIR && it.name != SHARE_DIR
        } ?: return
        var converted = 0; var total = 0
        for (dir in dirs) {
            val plain = dir.listFiles()?.filter {
                it.isFile && !it.name.endsWith(EXT) &&
                    !it.name.endsWith(".part") && !it.name.endsWith(".tmp")
            } ?: continue
            for (p in plain) {
                total++
                runCatching {
                    // For example, "report.pdf" becomes "report.pdf.sec", the same form encFor
                    // builds from the file name.
                    val sealed = File(dir, p.name + EXT)
                    // An existing `.sec` file is never overwritten and empty files are not
                    // encrypted. The plaintext is still deleted in both cases.
                    if (!sealed.exists() && p.length() > 0) {
                        // Ends in ".part", so a later run skips it.
                        val tmp = File(sealed.absolutePath + ".mig.part")
                        FileInputStream(p).use { encryptStream(context, it, tmp) }
                        if (tmp.renameTo(sealed)) converted++ else tmp.delete()
                    }
                }
                // The plaintext original goes whether or not encryption succeeded.
                p.delete()
            }
        }
        if (total > 0) Log.i(TAG, "DocCache: encrypted $converted of $total old plain files")
    }

    /** Encrypt/decrypt round-trip self-test, debuggable builds only: checks the
     *  stored size, the header, that the stored bytes differ from the plaintext,
     *  and that decrypting gives the original bytes back. */
    fun selfCheck(context: Context) {
        // Infix and binds tighter than ==, so this tests the debuggable bit.
        if (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        val dir = File(context.cacheDir, "docs-selfcheck").apply { mkdirs() }
        try {
            // A non-zero pattern, and 200,000 bytes spans four 64 KiB reads (3 × 65,536 + 3,392).
            // The stored file should be 200,020 bytes.
            val plain = ByteArray(200_000) { (it * 7 + 3).toByte() }
            val enc = File(dir, "x.sec"); val dec = File(dir, "x.bin")
            val copied = ByteArrayInputStream(plain).use { encryptStream(context, it, enc) }
            val encBytes = enc.readBytes()
            val problems = mutableListOf<String>()
            if (copied != plain.size.toLong() || encBytes.size != plain.size + HEADER)
                problems += "size"
            if (!validEnc(enc)) problems += "header"
            if (encBytes.copyOfRange(HEADER, HEADER + 64).contentEquals(plain.copyOfRange(0, 64)))
                problems += "not encrypted"
            if (!decryptTo(context, enc, dec) || !dec.readBytes().contentEquals(plain))
                problems += "roundtrip"
            if (problems.isEmpty()) Log.i(TAG, "DocCache: selfCheck OK")
            else Log.e(TAG, "DocCache: selfCheck FAILED: $problems")
        } catch (e: Exception) { Log.e(TAG, "DocCache: selfCheck FAILED: $e") }
          finally { dir.deleteRecursively() }
    }

    /**
     * Plaintext cleanup: deletes `doc-view` files older than one minute, and
     * files under docs/open and docs/share older than [olderThanMs] (all of
     * them if [olderThanMs] is not positive), then their empty directories.
     */
    fun dropOpenCopies(context: Context, olderThanMs: Long) {
        // openPrivate deletes its names right away, so this only catches copies whose deletion did
        // not happen.
        val viewCutoff = System.currentTimeMillis() - 60_000
        File(context.cacheDir, VIEW_DIR).listFiles()
            ?.forEach { if (it.lastModified() < viewCutoff) runCatching { it.delete() } }

        // With olderThanMs not positive, the cutoff is unused and every file goes.
        val cutoff = System.currentTimeMillis() - olderThanMs
        listOf(OPEN_DIR, SHARE_DIR).forEach { name ->
            File(dirOf(context), name).takeIf { it.exists() }?.let { root ->
                root.walkBottomUp().forEach { f ->
                    if (f == root) return@forEach
                    // walkBottomUp visits children before their parent, so a directory emptied in
                    // this pass is removed in the same pass. The root itself is kept.
                    if (f.isDirectory) {
                        // An unreadable directory (null listing) counts as empty.
                        val empty = f.listFiles().isNullOrEmpty()
                        if (empty) f.delete()
                    } else if (f.isFile &&
                        (olderThanMs <= 0 || f.lastModified() < cutoff)
                    ) f.delete()
                }
            }
        }
    }

    /** Deletes the oldest encrypted cache files until the cache is at most
     *  [maxBytes], then removes empty document subdirectories. */
    suspend fun prune(context: Context, maxBytes: Long = 120L * 1024 * 1024): Unit = withContext(Dispatchers.IO) {
        try {
        val protected = setOf(OPEN_DIR, SHARE_DIR)
        val dirs = dirOf(context).listFiles()?.filter {
            it.isDirectory && it.name !in protected
        } ?: return@withContext
        // Only files directly inside each subdirectory count, including `.part` and `.tmp` files.
        val files = dirs.flatMap { it.listFiles()?.filter { f -> f.isFile }.orEmpty() }
        var total = files.sumOf { it.length() }
        if (total <= maxBytes) return@withContext
        // Oldest first. For example, 130 MiB with a 120 MiB limit deletes old files until the
        // total is at most 120 MiB.
        for (f in files.sortedBy { it.lastModified() }) {
            if (total <= maxBytes) break
            val n = f.length()
            // The total shrinks only on a successful delete. If deletes fail, the loop runs
            // through every file.
            if (f.delete()) total -= n
        }
        dirs.forEach { if (it.listFiles().isNullOrEmpty()) it.delete() }
        } catch (e: Exception) {
            Log.w(TAG, "هرس کش فایل\u200Cهای پیوست ناموفق", e)
        }
    }

    // Deletes the whole document cache and the private-view copies.
    fun wipe(context: Context) {
        DocSave.reset()
        // The docs directory itself stays. Only its contents go.
        File(context.cacheDir, "docs").listFiles()?.forEach { it.deleteRecursively() }
        File(context.cacheDir, VIEW_DIR).deleteRecursively()
    }

    private const val EXT = ".sec"

    // Characters not allowed in cached file names.
    private val UNSAFE = Regex("[\\\\/:*?\"<>|\\x00-\\x1F]")
}
