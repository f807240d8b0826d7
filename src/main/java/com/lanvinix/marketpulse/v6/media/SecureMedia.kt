package com.lanvinix.marketpulse.v6.media

import android.content.Context
import android.media.MediaDataSource
import android.util.Log
import com.lanvinix.marketpulse.net.Endpoints
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.v6.secure.SecureBox
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry point to the encrypted media cache: video sources, voice clips and
 * stories, plus usage figures and clearing.
 */
object SecureMedia {

    private const val TAG = "SecureMedia"

    /**
     * A cached source for [url]. Falls back to streaming when the URL is not
     * http(s), when storage is below the free-space floor and the entry is not
     * already complete, or when the cache fails.
     */
    fun videoSource(context: Context, url: String, needsAuth: Boolean): PlaySource {
        val app = context.applicationContext
        // Non-http URLs never use the cache, and they get no auth headers because they are not
        // https.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            return videoSourceRemote(url, app, needsAuth)
        }
        return try {
            // Without room to grow, only an entry that is already complete is
            // served from the cache.
            if (!MediaCacheStore.canGrow(app) && MediaCacheStore.peek(app, url, MediaKind.VIDEO)?.complete != true) {
                Log.i(TAG, "phone storage below the free-space floor: streaming without cache")
                videoSourceRemote(url, app, needsAuth)
            } else {
                val entry = MediaCacheStore.acquire(app, url, MediaKind.VIDEO)
                PlaySource.Cached(SecureSource(entry)) { entry.progress() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "videoSource: $e")
            videoSourceRemote(url, app, needsAuth)
        }
    }

    /** Streaming straight from [url], with [remoteHeaders]. */
    private fun videoSourceRemote(url: String, app: Context, needsAuth: Boolean): PlaySource =
        PlaySource.Remote(url, remoteHeaders(app, url, needsAuth))

    /**
     * The session cookie for an https [url] on one of our own hosts when
     * [needsAuth] is set; an empty map otherwise.
     */
    fun remoteHeaders(context: Context, url: String, needsAuth: Boolean): Map<String, String> {
        // A malformed URL fails the parse and counts as not authorised.
        val mayAuth = needsAuth &&
            runCatching { URL(url).let { it.protocol == "https" && Endpoints.isOurHost(it.host) } }
                .getOrDefault(false)
        if (!mayAuth) return emptyMap()
        val cookie = Session.cookieHeader(context.applicationContext) ?: return emptyMap()
        return mapOf(
            "Cookie" to cookie,
            // Keep the cookie from following a redirect to another host.
            "android-allow-cross-domain-redirect" to "0"
        )
    }

    /** Closes the data source of a cached [PlaySource]; errors are ignored. */
    fun release(source: PlaySource?) {
        (source as? PlaySource.Cached)?.source?.let { runCatching { it.close() } }
    }

    /**
     * Fetches a voice clip into the cache on [Dispatchers.IO]. Null when the
     * cache entry cannot be opened or the download does not complete.
     */
    suspend fun fetchVoice(
        context: Context,
        remotePath: String,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): SecureVoice? = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val key = absolute(remotePath)
        val entry = try {
            MediaCacheStore.acquire(app, key, MediaKind.VOICE)
        } catch (e: Exception) {
            Log.w(TAG, "fetchVoice: $e"); return@withContext null
        }
        try {
            // detach runs on success, on failure and on cancellation. The voice is reopened by
            // key, not through this entry.
            if (entry.awaitComplete(onProgress)) SecureVoice(app, key) else null
        } finally {
            entry.detach()
        }
    }

    /** The file of a complete cached story, or null if it needs a fetch. */
    fun cachedStory(context: Context, remotePath: String): File? =
        try {
            MediaCacheStore.completeFile(context.applicationContext, absolute(remotePath), MediaKind.STORY)
        } catch (e: Exception) {
            null
        }

    /**
     * Fetches a story into the cache on [Dispatchers.IO] and returns its data
     * file, or null when it cannot be opened or does not complete.
     */
    suspend fun fetchStory(
        context: Context,
        remotePath: String,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): File? = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val entry = try {
            MediaCacheStore.acquire(app, absolute(remotePath), MediaKind.STORY)
        } catch (e: Exception) {
            Log.w(TAG, "fetchStory: $e"); return@withContext null
        }
        try {
            if (entry.awaitComplete(onProgress)) entry.dataFile else null
        } finally {
            entry.detach()
        }
    }

    /**
     * Imports the plaintext file [plain] as the story entry for [remotePath].
     * False when the entry cannot be acquired or the import fails.
     */
    fun adoptStory(context: Context, plain: File, remotePath: String): Boolean {
        val entry = try {
            MediaCacheStore.acquire(context.applicationContext, absolute(remotePath), MediaKind.STORY, false)
        } catch (e: Exception) {
            return false
        }
        return try {
            entry.importPlain(plain)
        } finally {
            entry.detach()
        }
    }

    /** Decrypted bytes of the story entry behind [file], or null. */
    fun storyBytes(context: Context, file: File): ByteArray? {
        val entry = try {
            MediaCacheStore.acquireByFile(context.applicationContext, file, MediaKind.STORY)
        } catch (e: Exception) {
            // The elvis covers both a thrown error and a file that maps to no entry.
            null
        } ?: return null
        return try {
            entry.readAllPlain()
        } finally {
            entry.detach()
        }
    }

    /** A [MediaDataSource] over a complete cached story behind [file], or null. */
    fun storySource(context: Context, file: File): MediaDataSource? {
        val entry = try {
            MediaCacheStore.acquireByFile(context.applicationContext, file, MediaKind.STORY)
        } catch (e: Exception) {
            null
        } ?: return null
        // An incomplete entry is released here. A complete one is handed to SecureSource still
        // attached.
        if (!entry.isComplete) {
            entry.detach()
            return null
        }
        return SecureSource(entry)
    }

    /** Prunes cached stories by age and total size; failures are ignored. */
    fun pruneStories(context: Context, maxAgeMs: Long, maxBytes: Long) {
        runCatching { MediaCacheStore.prune(context.applicationContext, MediaKind.STORY, maxAgeMs, maxBytes) }
    }

    /** Warms the media cache, then runs [selfCheck]. */
    fun warmUp(context: Context) {
        val app = context.applicationContext
        runCatching { MediaCacheStore.warmUp(app) }.onFailure { Log.w(TAG, "warmUp: $it") }
        // The self check runs even when warming the cache failed.
        selfCheck(app)
    }

    /** Bare paths are resolved against the media host. */
    internal fun absolute(path: String): String =
        HostOverride.rewrite(if (path.startsWith("http")) path else "https://www.media.example" + path)

    /** Total bytes of the encrypted media cache on disk. */
    fun cacheBytes(context: Context): Long = usage(context).total

    /** Cache usage per media kind; all zeros if the store fails. */
    fun usage(context: Context): SecureMediaUsage {
        val app = context.applicationContext
        return runCatching {
            SecureMediaUsage(
                MediaCacheStore.usage(app, MediaKind.VIDEO),
                MediaCacheStore.usage(app, MediaKind.VOICE),
                MediaCacheStore.usage(app, MediaKind.STORY),
            )
        }.getOrDefault(SecureMediaUsage(0, 0, 0))
    }

    /**
     * Clears the chosen kinds of the encrypted media cache, optionally sparing
     * entries that are still in use.
     */
    fun clear(
        context: Context,
        keepInUse: Boolean = false,
        videos: Boolean = true,
        voices: Boolean = true,
        stories: Boolean = true,
    ) {
        val kinds = buildSet {
            if (videos) add(MediaKind.VIDEO)
            if (voices) add(MediaKind.VOICE)
            if (stories) add(MediaKind.STORY)
        }
        // With no kinds chosen, the store is never touched.
        if (kinds.isEmpty()) return
        try {
            MediaCacheStore.wipe(context.applicationContext, keepInUse, kinds)
        } catch (e: Exception) {
            Log.w(TAG, "clear: $e")
        }
    }

    /**
     * Debuggable builds only: checks the range arithmetic, the MP4 moov lookup
     * and that the cipher keeps plaintext off the disk and round-trips reads,
     * then logs the decrypt throughput.
     */
    private fun selfCheck(app: Context) {
        // Release builds return here and skip the 300 KB file write and the 36 MB of decrypt work.
        if ((app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        val problems = mutableListOf<String>()
        var rate = 0.0
        try {
        // Interval arithmetic first, without the cipher.
        val ranges = MediaRanges()
        // After the middle add fills the gap, [10,20) and [30,40) merge into one run of 30 bytes.
        ranges.add(10, 20); ranges.add(30, 40); ranges.add(20, 30)     // coalesces to [10,40)
        if (ranges.runEnd(10) != 40L || ranges.bytes != 30L) problems.add("ranges merge")
        // nextGap gives the first uncovered offset in the window: 0 before the run, 40 right after
        // it, and -1 when [39,40) is fully covered.
        if (ranges.nextGap(0, 100) != 0L || ranges.nextGap(15, 100) != 40L || ranges.nextGap(39, 40) != -1L)
            problems.add("ranges gap")
        ranges.add(0, 5); ranges.add(4, 12)                            // overlapping re-add
        // Overlapping adds must not double count: [0,5) and [4,12) join the run, giving exactly 40
        // bytes.
        if (ranges.runEnd(0) != 40L || ranges.bytes != 40L || !ranges.complete(40)) problems.add("ranges overlap")
        // add returns only newly covered bytes, so [5,15) adds 0.
        if (ranges.add(5, 15) != 0L) problems.add("ranges fresh count")

        // MP4 moov placement, synthetic box headers: a 32-byte ftyp, an 8-byte
        // free, then a 1000-byte mdat that is later rewritten as a moov.
        val header = ByteArray(64)
        fun put(at: Int, size: Int, type: String) {
            // Box header layout: a big-endian 32-bit size, then a four-character type.
            header[at] = (size ushr 24).toByte(); header[at + 1] = (size ushr 16).toByte()
            header[at + 2] = (size ushr 8).toByte(); header[at + 3] = size.toByte()
            type.toByteArray(Charsets.ISO_8859_1).copyInto(header, at + 4)
        }
        put(0, 32, "ftyp"); put(32, 8, "free")
        put(40, 1000, "mdat")
        // The mdat spans 40 to 1040, so the moov is expected at 1040 and runs to the 5000-byte
        // end.
        if (Mp4Peek.moovAfterMdat(header, header.size) != 1040L) problems.add("moov peek")
        if (Mp4Peek.moovRange(header, header.size, 5000L)?.toList() != listOf(1040L, 5000L))
            problems.add("moov range after mdat")
        put(40, 1000, "moov")                                          // faststart order
        // With moov at 40 there is no trailing moov, and its range is [40,1040).
        if (Mp4Peek.moovAfterMdat(header, header.size) != -1L) problems.add("moov first")
        if (Mp4Peek.moovRange(header, header.size, 5000L)?.toList() != listOf(40L, 1040L))
            problems.add("moov range first")

        val file = File(app.cacheDir, "securemedia-selfcheck.bin")
        // The pattern changes with position, so a keystream applied at the wrong offset shows up
        // as a mismatch.
        val body = ByteArray(300_000) { ((it * 131) xor (it ushr 7)).toByte() }
        val iv = SecureBox.newIv()
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(0)
            // Written out of order and at unaligned offsets, through the real cipher.
            for ((off, len) in listOf(200_000 to 100_000, 0 to 70_000, 70_000 to 130_000)) {
                val chunk = body.copyOfRange(off, off + len)
                SecureBox.ctr(app, iv, off.toLong(), chunk, 0, len)
                raf.seek(off.toLong())
                raf.write(chunk)
            }
            // The disk must only ever hold ciphertext.
            val probe = ByteArray(4096)
            // Offset 100000 falls inside the last chunk written.
            raf.seek(100_000)
            raf.readFully(probe)
            if (probe.contentEquals(body.copyOfRange(100_000, 104_096))) problems.add("plaintext on disk")

            // These reads cross the chunk seams at 70000 and 200000, start at odd offsets, and end
            // on the last byte, 299999.
            for ((off, len) in listOf(0 to 10, 13 to 4000, 69_990 to 20, 199_999 to 3, 123_457 to 65_536, 299_990 to 10)) {
                val got = ByteArray(len)
                raf.seek(off.toLong()); raf.readFully(got)
                // CTR is symmetric, so the same call that encrypted decrypts in place.
                SecureBox.ctr(app, iv, off.toLong(), got, 0, len)
                if (!got.contentEquals(body.copyOfRange(off, off + len))) problems.add("read at $off+$len")
            }
        }
        file.delete()

        // Decrypt throughput in 64 KB blocks: a short pass, then a longer one
        // whose figure is the one reported.
        val block = ByteArray(65_536)
        // Pass 0 warms up the cipher and its rate is overwritten. Pass 1 decrypts 512 × 64 KB = 32
        // MB, so finishing in 0.5 s reports 64 MB/s.
        for (pass in 0 until 2) {
            val start = System.nanoTime()
            val blocks = if (pass == 0) 64 else 512
            var pos = 0L
            repeat(blocks) {
                SecureBox.ctr(app, iv, pos, block, 0, 65_536)
                pos += 65_536
            }
            rate = pos / 1_048_576.0 / ((System.nanoTime() - start) / 1e9)
        }
        } catch (e: Exception) {
            problems.add("exception: $e")
        }
        if (problems.isEmpty()) Log.i(TAG, "selfCheck OK (decrypt ${"%.0f".format(rate)} MB/s in 64KB reads)")
        else Log.e(TAG, "selfCheck FAILED: $problems")
    }
}
