package com.lanvinix.marketpulse.v6.media

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.lanvinix.marketpulse.net.DirectNetwork
import com.lanvinix.marketpulse.net.Endpoints
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.v6.secure.SecureBox
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One encrypted cache file: the sparse data file plus its index of cached ranges, and the
 * download workers that fill it. All mutable state is guarded by [lock]; disk reads for
 * consumers happen outside of it.
 */
class MediaEntry private constructor(
    private val app: Context,
    val key: String,
    val kind: MediaKind,
    val url: String,
    val dataFile: File,
    private val metaFile: File,
) {
    private val lock = ReentrantLock()
    private val cond = lock.newCondition()

    /** Set once the entry is killed; no reads or downloads after that */
    @Volatile
    var dead = false
        private set

    /** Set when the files were deleted; readers can still finish through the open channel */
    @Volatile
    var detached = false
        private set

    /** Set once a validation probe has been started for this entry */
    private var probed = false

    // all guarded by [lock]
    private var iv: ByteArray = SecureBox.newIv()
    private var total: Long = -1L
    private var etag: String? = null
    private var lastMod: String? = null
    private val ranges = MediaRanges()
    private var createdAt = System.currentTimeMillis()
    private var validatedAt = 0L
    private var channel: FileChannel? = null
    private var dirty = 0L
    private var sinceTrim = 0L
    private var lastPersistAt = 0L
    private var readHead = 0L
    private var waiting = 0
    private val demands = ArrayList<Long>()
    private val workers = ArrayList<Worker>()
    private var moovStart = -1L
    private var moovEnd = -1L
    private var moovHint = -1L
    private var refs = 0
    private var keepAliveUntil = 0L
    private var servedAny = false
    private var stale = false
    private var detachedData: File? = null
    private var dropOnIdle = false
    private var failed: String? = null
    private var errorStreak = 0
    private var retryAt = 0L
    private var retryPostedFor = 0L
    private var version = 0
    private var bps = 0.0
    private var bpsAt = 0L

    // only touched under [persistLock]
    private val persistLock = Object()

    // ----------------------------------------------------------- read path

    /**
     * Serves up to [size] bytes at [pos] from the cache, waiting for a worker to fetch them when
     * they are not cached yet. Returns -1 at the end of the file or when the source is closed,
     * the entry is killed or the wait is interrupted. The disk read runs outside the lock: when
     * it fails on a killed entry or a closed source, -1 is returned instead of an error.
     */
    @Throws(IOException::class)
    fun read(src: SecureSource, pos: Long, buf: ByteArray, off: Int, size: Int): Int {
        if (size <= 0) return 0
        var plan: Triple<FileChannel, Int, ByteArray>? = null
        var waited = false
        lock.withLock {
            try {
                while (true) {
                    if (src.closed || dead) return -1
                    val t = total
                    if (t in 0..pos) return -1 // at or past the end of the file
                    val end = ranges.runEnd(pos)
                    if (end > pos) {
                        val n = (size.toLong().coerceAtMost(end - pos)).toInt()
                        plan = Triple(channelLocked() ?: throw IOException("cache file unavailable"), n, iv)
                        servedAny = true
                        if (!inMoovLocked(pos)) readHead = pos + n
                        break
                    }
                    failed?.let { throw IOException(it) }
                    if (stale) throw IOException("remote file changed")
                    if (!waited) {
                        waited = true
                        waiting++
                        demands.add(pos)
                        if (!inMoovLocked(pos)) readHead = pos // reads inside the moov do not move the playhead
                        scheduleLocked()
                    }
                    try {
                        cond.await(WAIT_TICK_MS, TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return -1
                    }
                    if (workers.isEmpty() && SystemClock.elapsedRealtime() >= retryAt) scheduleLocked()
                }
            } finally {
                // the demand is released under the lock, before any disk IO
                if (waited) {
                    waiting--
                    demands.remove(pos)
                }
            }
        }
        val (ch, n, ivAt) = plan ?: return -1
        return try {
            readFully(ch, buf, off, n, pos)
            SecureBox.ctr(app, ivAt, pos, buf, off, n)
            n
        } catch (e: IOException) {
            if (dead || src.closed) return -1 //torn by remove/detach/close, not a cache fault
            lock.withLock {
                failed = "cache read: " + e.javaClass.simpleName
                detachLocked()
                stopAllLocked()
                cond.signalAll()
            }
            MediaCacheStore.forget(this) //no more serving a file that throws on read
            throw e
        }
    }

    /**
     * Waits up to [SIZE_WAIT_MS] for the total length to become known. Returns -1 when it
     * cannot be learned in time.
     */
    fun awaitSize(src: SecureSource): Long {
        lock.withLock {
        val deadline = SystemClock.elapsedRealtime() + SIZE_WAIT_MS
        while (true) {
            if (total >= 0) return total
            if (src.closed || dead || failed != null || stale) return -1
            if (!MediaCacheStore.netUp && errorStreak > 0) return -1 // no network, fail fast
            if (workers.isEmpty() && SystemClock.elapsedRealtime() >= retryAt) scheduleLocked()
            val left = deadline - SystemClock.elapsedRealtime()
            if (left <= 0) return -1
            try {
                cond.await(left.coerceAtMost(WAIT_TICK_MS), TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return -1
            }
        }
        }
    }

    /** Buffering state as seen from the reader */
    fun progress(): CacheProgress = lock.withLock {
        val bp = readHead
        val runEnd = ranges.runEnd(bp)
        CacheProgress(
            cachedBytes = if (total >= 0) ranges.bytes.coerceAtMost(total) else ranges.bytes,
            totalBytes = total,
            waiting = waiting > 0,
            offline = waiting > 0 && (!MediaCacheStore.netUp || errorStreak >= FETCH_MAX_ERRORS),
            complete = ranges.complete(total),
            readPosition = bp,
            bufferedEnd = if (runEnd < 0) bp else runEnd,
            failed = (failed != null || stale) && waiting > 0,
        )
    }

    /** True once every byte up to the known total is cached */
    val isComplete get() = lock.withLock { ranges.complete(total) }

    // ----------------------------------------------------------- images / sync

    private class Snap(val total: Long, val bytes: Long, val complete: Boolean, val broken: Boolean, val errors: Int)

    private fun snapshot() = lock.withLock {
        Snap(total, ranges.bytes, ranges.complete(total), failed != null || stale || dead, errorStreak)
    }

    /**
     * Suspends until the file is fully cached, reporting progress at most every 100 ms.
     * Gives up when the entry is broken, after repeated download errors, when offline after an
     * error, or when no new bytes arrived for [FETCH_STALL_MS].
     */
    suspend fun awaitComplete(onProgress: ((downloaded: Long, total: Long) -> Unit)?): Boolean {
        var lastProgressAt = SystemClock.elapsedRealtime()
        var lastBytes = -1L
        var lastUnknownProgressAtTick = 0L
        while (true) {
            val s = snapshot()
            if (s.complete) {
                onProgress?.invoke(s.total, s.total)
                return true
            }
            if (s.broken) return false
            if (s.errors >= FETCH_MAX_ERRORS) return false
            if (s.errors > 0 && !MediaCacheStore.netUp) return false //offline + worker in backoff
            val now = SystemClock.elapsedRealtime()
            if (s.bytes != lastBytes) {
                lastBytes = s.bytes
                lastProgressAt = now
                if (now - lastUnknownProgressAtTick >= 100L) { lastUnknownProgressAtTick = now; onProgress?.invoke(s.bytes, s.total) }
            } else if (now - lastProgressAt > FETCH_STALL_MS) {
                return false
            }
            delay(40)
        }
    }

    /** The whole file as plain bytes, only when it is complete, else null */
    fun readAllPlain(): ByteArray? {
        var plan: Triple<Int, FileChannel, ByteArray>? = null
        lock.withLock {
            if (!ranges.complete(total) || total > Int.MAX_VALUE) return null
            plan = Triple(total.toInt(), channelLocked() ?: return null, iv)
        }
        val (n, ch, ivAt) = plan ?: return null
        val out = ByteArray(n)
        return try {
            readFully(ch, out, 0, n, 0L)
            SecureBox.ctr(app, ivAt, 0L, out, 0, n)
            out
        } catch (e: IOException) {
            null
        }
    }

    // ----------------------------------------------------------- admission

    /** A consumer is now bound: keeps it downloading (and unevictable) */
    fun attach(schedule: Boolean = true) {
        lock.withLock {
            refs++
            keepAliveUntil = 0
            if (failed != null && !detached) { //a reopen clears the failure and retries
                failed = null
                errorStreak = 0
                retryAt = 0
            }
            if (schedule) scheduleLocked()
        }
    }

    /** Seeds this entry from a complete plaintext copy of the same file */
    fun importPlain(src: File): Boolean {
        val size = src.length()
        if (size <= 0) return false
        var ver = 0
        var ivAt: ByteArray
        val ch: FileChannel
        lock.withLock {
            if (dead) return false
            if (ranges.complete(total)) return true
            if (workers.isNotEmpty() || servedAny) return false //never restart someone's read
            discardLocked()
            ver = version
            ivAt = iv
            ch = channelLocked() ?: return false
        }
        val buf = ByteArray(CHUNK)
        var pos = 0L
        try {
            FileInputStream(src).use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    if (n == 0) continue
                    SecureBox.ctr(app, ivAt, pos, buf, 0, n)
                    var aborted = false
                    lock.withLock {
                        if (ver != version || dead) aborted = true else writeFully(ch, buf, n, pos)
                    }
                    if (aborted) return false
                    pos += n
                }
            }
        } catch (e: IOException) {
            return false
        }
        var secured = false
        lock.withLock {
            if (ver == version && !dead && pos == size) {
                ranges.add(0, pos)
                total = pos
                dirty += pos
                validatedAt = System.currentTimeMillis()
                secured = true
                cond.signalAll()
            }
        }
        if (!secured) return false
        persist()
        return true
    }

    fun detach() {
        var idle = false
        lock.withLock {
            if (refs > 0) refs--
            if (refs == 0) {
                keepAliveUntil = SystemClock.elapsedRealtime() + kind.graceMs
                idle = true
            }
            cond.signalAll()
        }
        if (idle) MediaCacheStore.checkIdleLater(this, kind.graceMs)
    }

    // ----------------------------------------------------------- retirement

    /** True while the entry is attached, downloading, or inside its idle grace period */
    fun inUse() = lock.withLock {
        refs > 0 || workers.isNotEmpty() || SystemClock.elapsedRealtime() < keepAliveUntil
    }

    /**
     * The idle check:
     * - 0 : retired by this call (or already dead); progress persisted and channel closed, or dropped
     * - w > 0 : check again in w ms
     * - w < 0 : nothing to do (still attached)
     */
    fun retireIfIdle(): Long {
        var drop = false
        var wasDetached = false
        lock.withLock {
            if (dead) return 0 // already retired
            if (refs > 0) return -1
            val wait = keepAliveUntil - SystemClock.elapsedRealtime()
            if (wait > 0) return wait
            if (workers.isNotEmpty()) { //idle grace is over but it is still downloading, stop it
                stopAllLocked()
                return 300 //let the workers unwind before the next pass
            }
            drop = dropOnIdle || stale || detached
            wasDetached = detached
        }
        if (drop) {
            kill()
            if (!wasDetached) {
                dataFile.delete()
                metaFile.delete()
            }
            Log.i(TAG, "dropped ${kind.dir}/$key")
            return 0
        }
        persist() //persist final progress before losing the entry
        lock.withLock { runCatching { channel?.close() }; channel = null }
        return 0
    }

    fun kill() {
        lock.withLock {
            dead = true
            stopAllLocked()
            cond.signalAll()
            runCatching { channel?.close() }
            channel = null
        }
        synchronized(persistLock) {} //fence: wait out an in-flight meta write
        //files are left alone here
    }

    /** Called when the network comes back */
    fun netBack() = lock.withLock {
        if (dead) return@withLock
        retryAt = 0
        val now = SystemClock.elapsedRealtime()
        for (w in workers.filter { now - it.progressAt > FETCH_STALL_MS / 12 }) {
            w.halt()
            workers.remove(w)
        }
        scheduleLocked()
        cond.signalAll() //also wakes waiting readers
    }

    // ----------------------------------------------------------- scheduling

    /** delayed retry re-entry */
    private fun schedule() = lock.withLock { scheduleLocked() }

    private fun wantedLocked(): Boolean {
        if (dead || failed != null || stale) return false
        return refs > 0 || SystemClock.elapsedRealtime() < keepAliveUntil
    }

    private fun scheduleLocked() {
        val now = SystemClock.elapsedRealtime()
        if (!wantedLocked()) return stopAllLocked()
        if (ranges.complete(total)) {
            workers.filter { !it.probe }.forEach { it.halt(); workers.remove(it) }
            return maybeProbeLocked()
        }
        if (now < retryAt) {
            if (retryPostedFor != retryAt) {
                retryPostedFor = retryAt
                MediaCacheStore.later(retryAt - now) { schedule() }
            }
            return
        }
        val near = nearWindowLocked()
        /** Positions to serve: pending demands plus the moov hint while it is uncached */
        val wants = ArrayList<Long>(demands.size + 1).apply {
            addAll(demands)
            if (moovHint >= 0 && ranges.runEnd(moovHint) < 0) add(moovHint)
        }
        /** A worker close to a pending demand is never the victim; otherwise the least recently useful one is */
        fun usefulAt(w: Worker) =
            if (demands.any { it in w.pos until (w.pos + near) }) Long.MAX_VALUE else w.usefulAt
        for (d in wants) {
            if (ranges.runEnd(d) > d || total in 0..d) continue
            if (workers.any { d in it.pos until (it.pos + near) }) continue
            if (workers.size >= MAX_WORKERS) {
                val victim = workers.minByOrNull(::usefulAt) ?: continue
                victim.halt()
                workers.remove(victim)
            }
            startLocked(d)
        }
        if (workers.isEmpty()) { //background warm: the first uncached gap at/after the playhead
            val from = if (total >= 0) readHead.coerceAtMost(total) else readHead
            val gap = ranges.nextGap(from, total).takeIf { it >= 0 } ?: ranges.nextGap(0, total)
            if (gap >= 0) startLocked(gap)
        }
    }

    private fun maybeProbeLocked() {
        if (probed || kind != MediaKind.VIDEO || refs == 0) return
        if (System.currentTimeMillis() - validatedAt < VALIDATE_EVERY_MS || !MediaCacheStore.netUp) return
        probed = true
        Worker(0, version, iv, probe = true).also { workers.add(it); it.start() }
    }

    private fun startLocked(at: Long) {
        Worker(at, version, iv, probe = false).also { workers.add(it); it.start() }
    }

    private fun stopAllLocked() {
        if (workers.isEmpty()) return
        for (w in workers) w.halt()
        workers.clear()
    }

    /** A byte range under this is treated as demand ahead of the playhead */
    private fun nearWindowLocked(): Long = (bps * 1.5).toLong().coerceAtLeast(NEAR_MIN)

    /** Throughput EMA fed by download writes, the adaptive read-ahead window's speed signal */
    private fun noteThroughputLocked(n: Int) {
        val now = SystemClock.elapsedRealtime()
        val dt = now - bpsAt
        if (bpsAt != 0L && dt <= 5_000) {
            if (dt > 0) {
                val sample = n * 1000.0 / dt
                bps = if (bps == 0.0) sample else bps * 0.9 + sample * 0.1
                bpsAt = now
            }
        } else {
            bpsAt = now
        }
    }

    // ----------------------------------------------------------- worker callbacks

    /**
     * Checks the response headers of a worker's request against what is cached.
     * Returns false when the worker must not stream the body: the entry is dead, the worker was
     * halted, there is nothing left to fetch, or the remote file changed. A changed file is
     * replaced when nothing was served from it yet, otherwise the entry is marked stale.
     */
    private fun onResponse(w: Worker, rs: Long, rt: Long, et: String?, lm: String?): Boolean {
        var persistNow = false
        var killStale = false
        val go = lock.withLock {
            if (dead || w.ver != version || w.stopped) return@withLock false
            val t = total
            val changed = (t >= 0 && rt >= 0 && rt != t) ||
                (lastMod != null && lm != null && lastMod != lm) ||
                (etag != null && et != null && !sameEtag(etag!!, et))
            if (changed) {
                if (!servedAny) { // nothing used it yet, replace transparently
                    Log.i(TAG, "remote changed ($t/$lastMod$rt/$lm): fresh copy of ${kind.dir}/$key")
                    discardLocked()
                    total = rt
                    etag = et
                    lastMod = lm
                    validatedAt = System.currentTimeMillis()
                    persistNow = true
                    cond.signalAll()
                    scheduleLocked()
                    return@withLock false
                }
                Log.w(TAG, "remote changed while playing ${kind.dir}/$key; next open gets a fresh copy")
                stale = true
                detachLocked()
                stopAllLocked()
                cond.signalAll()
                killStale = true
                return@withLock false
            }
            if (total < 0 && rt >= 0) {
                total = rt
                persistNow = true
            }
            if (etag == null && et != null) {
                etag = et
                persistNow = true
            }
            if (lastMod == null && lm != null) {
                lastMod = lm
                persistNow = true
            }
            validatedAt = System.currentTimeMillis()
            errorStreak = 0
            w.progressAt = SystemClock.elapsedRealtime()
            cond.signalAll()
            // nothing to fetch when the body starts at or past the known end; a probe only needs the headers
            total !in 0..rs || w.probe
        }
        if (persistNow) persist()
        if (killStale) MediaCacheStore.forget(this)
        return go
    }

    /**
     * Writes an already encrypted body chunk and publishes its range. Returns false when the
     * worker should stop.
     */
    @Throws(IOException::class)
    private fun commit(w: Worker, p: Long, buf: ByteArray, n: Int): Boolean {
        var persistNow = false
        var checkCap = false
        val ok = lock.withLock {
            if (dead || w.ver != version || w.stopped) return@withLock false
            val ch = channelLocked() ?: return@withLock false
            writeFully(ch, buf, n, p)
            val end = p + n
            val added = ranges.add(p, end)
            if (added > 0) {
                dirty += added
                sinceTrim += added
                errorStreak = 0
            }
            noteThroughputLocked(n)
            val near = nearWindowLocked()
            when {
                demands.any { p <= it && it < end } -> w.usefulAt = SystemClock.elapsedRealtime()
                p - near <= readHead && readHead < end + near -> w.usefulAt = SystemClock.elapsedRealtime() // bytes near the playhead still count as useful read-ahead
            }
            if (demands.isNotEmpty() || waiting > 0) cond.signalAll()
            if (total in 0..end) return@withLock false // reached the known end of the file
            if (end >= w.from) {
                val runEnd = ranges.runEnd(end)
                if (runEnd > end && runEnd - end > SKIP_MAX) return@withLock false // plenty ahead is already cached
            }
            if (!wantedLocked()) return@withLock false //idle cutoff reached
            persistNow = dirty >= PERSIST_BYTES || SystemClock.elapsedRealtime() - lastPersistAt >= PERSIST_MS
            if (sinceTrim >= TRIM_EVERY_BYTES) {
                sinceTrim = 0
                checkCap = true
            }
            true
        }
        if (persistNow) persist()
        if (checkCap && !MediaCacheStore.makeRoom(app)) { //no room left on the device
            lock.withLock {
                failed = "no space"
                stopAllLocked()
                cond.signalAll()
            }
            Log.w(TAG, "stopped ${kind.dir}/$key: phone storage nearly full")
        }
        return ok
    }

    private fun onWorkerExit(w: Worker, error: String?, permanent: Permanent?) {
        var forgetNow = false
        var persistNow = false
        var idleNow = false
        lock.withLock {
            workers.remove(w)
            if (!w.stopped && w.ver == version && !dead) {
                if (permanent != null) {
                    failed = permanent.message
                    if (permanent.gone) { // remote data is gone, stop holding it
                        detachLocked()
                        forgetNow = true
                    }
                    Log.w(TAG, "${kind.dir}/$key: ${permanent.message}")
                } else if (error != null) {
                    val backoff = minOf(15_000L, 1000L shl errorStreak++.coerceIn(0, 4))
                    retryAt = SystemClock.elapsedRealtime() + backoff
                    if (errorStreak <= 3 || errorStreak % 10 == 0) {
                        Log.w(TAG, "${kind.dir}/$key download error #$errorStreak (retry in $backoff$error")
                    }
                }
            }
            persistNow = dirty > 0
            cond.signalAll()
            if (!dead) scheduleLocked()
            idleNow = refs == 0 && workers.isEmpty() // no consumer and no worker left
        }
        if (forgetNow) MediaCacheStore.forget(this)
        if (persistNow && !dead) persist()
        if (idleNow) MediaCacheStore.checkIdleLater(this, 0)
    }

    /** Deletes the files and marks the entry to be dropped once idle */
    private fun detachLocked() {
        if (detached) return
        channelLocked() // keep a channel open so readers can finish after the files are deleted
        detached = true
        dropOnIdle = true
        dataFile.delete()
        metaFile.delete()
    }

    // ----------------------------------------------------------- moov anchoring

    private fun inMoovLocked(pos: Long) = moovStart in 0..pos && (moovEnd < 0 || pos < moovEnd)

    /** Record the faststart moov span from the plaintext head of a download file. */
    private fun learnMoovLocked(head: ByteArray, n: Int) {
        val span = Mp4Peek.moovRange(head, n, total) ?: return
        moovStart = span[0]
        moovEnd = span[1]
    }

    // ----------------------------------------------------------- file I/O + index

    /** Invalidate in-flight workers and empty the file (remote changed before any byte was served) */
    private fun discardLocked() {
        version++ //any straggler chunk is dropped by generation check from now on
        stopAllLocked()
        iv = SecureBox.newIv()
        ranges.clear()
        total = -1
        etag = null
        lastMod = null
        moovHint = -1
        moovStart = -1
        moovEnd = -1
        dirty = 0
        runCatching { channelLocked()?.truncate(0) }
    }

    private fun channelLocked(): FileChannel? {
        channel?.let { if (it.isOpen) return it }
        if (dead || detached) return null //a retired or detached entry must not recreate its file
        return try {
            dataFile.parentFile?.mkdirs()
            RandomAccessFile(dataFile, "rw")
                .channel.also { channel = it }
        } catch (e: IOException) {
            Log.w(TAG, "open ${dataFile.name}: $e")
            null
        }
    }

    /** data durable first, then the index, so on reload every listed range has data behind it */
    fun persist() {
        synchronized(persistLock) {
            val meta: String
            val ch: FileChannel?
            lock.withLock {
                if (dead || detached) return // a retired or detached entry has no files to write
                meta = metaJsonLocked()
                ch = channel
                dirty = 0 //after the snapshot, bytes arriving during the write mark dirty again
                lastPersistAt = SystemClock.elapsedRealtime()
            }
            runCatching { ch?.force(false) }
            if (dead || detached) return //retired/detached while the data was being forced
            SecureBox.writeString(app, metaFile, meta)
        }
    }

    private fun metaJsonLocked(): String {
        val runs = JSONArray().apply { ranges.toFlat().forEach { put(it) } }
        return JSONObject()
            .put("v", META_VERSION)
            .put("u", url)
            .put("kind", kind.dir)
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("total", total)
            .put("etag", etag ?: JSONObject.NULL)
            .put("lastMod", lastMod ?: JSONObject.NULL)
            .put("runs", runs)
            .put("createdAt", createdAt)
            .put("validatedAt", validatedAt)
            .toString()
    }

    /** Load state from [json] */
    private fun restore(json: String): Boolean {
        try {
            val o = JSONObject(json)
            if (o.optInt("v") != META_VERSION) return false
            if (MediaCacheStore.canonical(o.optString("u")) != MediaCacheStore.canonical(url)) return false
            val ivAt = Base64.decode(o.getString("iv"), Base64.NO_WRAP)
            if (ivAt.size != 16) return false
            iv = ivAt
            total = o.optLong("total", -1)
            etag = if (o.isNull("etag")) null else o.optString("etag").takeIf { it.isNotBlank() }
            lastMod = if (o.isNull("lastMod")) null else o.optString("lastMod").takeIf { it.isNotBlank() }
            createdAt = o.optLong("createdAt", System.currentTimeMillis())
            validatedAt = o.optLong("validatedAt", 0)
            ranges.clear()
            val runs = o.optJSONArray("runs")
            if (runs != null) {
                var i = 0
                while (i + 1 < runs.length()) {
                    val s = runs.optLong(i, -1)
                    val e = runs.optLong(i + 1, -1)
                    if (s >= 0 && e > s) ranges.add(s, e)
                    i += 2
                }
            }
            if (total >= 0 && ranges.maxEnd() > total) return false
            //a truncated data file would serve holes, never trust more bytes than really sit on disk
            return ranges.isEmpty || dataFile.length() >= ranges.maxEnd()
        } catch (e: Exception) {
            return false //unusable index
        }
    }

    /** Download side worker */
    private inner class Worker(
        val from: Long,
        val ver: Int,
        val ivAt: ByteArray,
        val probe: Boolean,
    ) : Thread() {
        @Volatile
        var conn: HttpURLConnection? = null

        @Volatile
        var stopped = false

        /** First unwritten byte */
        @Volatile
        var pos = from

        /** Last positive forward progress */
        @Volatile
        var progressAt = SystemClock.elapsedRealtime()

        /** Last time this worker wrote bytes a reader needed; the least recently useful worker is replaced first */
        var usefulAt = SystemClock.elapsedRealtime()

        init {
            name = "SecureMedia-${kind.dir}"
            isDaemon = true
        }

        fun halt() {
            if (stopped) return
            stopped = true
            conn?.let { c -> MediaCacheStore.io { runCatching { c.disconnect() } } }
        }

        override fun run() {
            var error: String? = null
            var permanent: Permanent? = null
            try {
                fetch()
            } catch (_: Halt) {
                // stopped on purpose, no outcome to report
            } catch (p: Permanent) {
                permanent = p
            } catch (e: IOException) {
                if (!stopped) error = describe(e)
            } catch (e: Exception) {
                if (!stopped) error = describe(e)
            }
            onWorkerExit(this, error, permanent)
        }

        private fun fetch() {
            val internal = Endpoints.isOurHost(runCatching { URL(url).host }.getOrNull())
            DirectNetwork.perform(app, url, retrySafe = true, budgetMs = 90_000) { a ->
                if (stopped) throw Halt()
                val c = a.conn.also { conn = it }
                c.requestMethod = "GET"
                c.readTimeout = READ_TIMEOUT_MS
                c.instanceFollowRedirects = false
                c.useCaches = false
                c.setRequestProperty("User-Agent", "ExampleApp-Android")
                c.setRequestProperty("Accept-Encoding", "identity")
                c.setRequestProperty("Range", if (probe) "bytes=0-0" else "bytes=$from-")
                if (internal) Session.cookieHeader(app)?.let { c.setRequestProperty("Cookie", it) }
                val status = a.status()
                if (stopped) throw Halt()
                val rs: Long
                val rt: Long
                when (status) {
                    200 -> {
                        rs = 0
                        rt = c.contentLengthLong
                    }
                    206 -> {
                        val cr = parseContentRange(c.getHeaderField("Content-Range"))
                            ?: throw IOException("206 without Content-Range")
                        rs = cr.first
                        rt = cr.second
                    }
                    416 -> {
                        //offset past the end: learn the real total from the header
                        val t = parseStarTotal(c.getHeaderField("Content-Range"))
                        onResponse(this, from, t, null, null)
                        throw IOException("http 416")
                    }
                    401, 403 -> throw Permanent("http $status", gone = false)
                    404, 410 -> throw Permanent("http $status", gone = true)
                    else -> throw IOException("http $status")
                }
                val et = c.getHeaderField("ETag")
                val lm = c.getHeaderField("Last-Modified")
                if (!onResponse(this, rs, rt, et, lm)) throw Halt()
                if (probe) throw Halt() //verdict in hand, body never needed
                stream(c.inputStream, rs, rt)
            }
        }

        private fun stream(input: InputStream, from: Long, respTotal: Long) {
            val buf = ByteArray(CHUNK)
            var p = from
            pos = from
            input.use { ins ->
                while (true) {
                    if (stopped) throw Halt()
                    val n = ins.read(buf, 0, CHUNK)
                    if (n < 0) break
                    if (n == 0) continue
                    progressAt = SystemClock.elapsedRealtime()
                    if (p == 0L && kind == MediaKind.VIDEO) peekMoov(buf, n)
                    SecureBox.ctr(app, ivAt, p, buf, 0, n)
                    val ok = commit(this, p, buf, n)
                    p += n
                    pos = p
                    if (!ok) throw Halt()
                }
            }
            // a clean end of body still has to reach the known total
            val known = lock.withLock {
                if (ver != version || dead) return
                if (total < 0 && from == 0L && respTotal < 0) {
                    total = p
                    dirty++
                    cond.signalAll()
                }
                total
            }
            if (known !in 0..p) throw IOException("body ended at $p$known")
            persist() // final chunk on disk, persist now instead of waiting for the throttle
        }

        /** Scan the plaintext head for the moov span, or for a moov placed after mdat */
        private fun peekMoov(buf: ByteArray, n: Int) {
            val m = Mp4Peek.moovAfterMdat(buf, n)
            lock.withLock {
                if (ver != version || dead) return
                learnMoovLocked(buf, n)
                if (m <= 0 || total in 0..m) return // no moov after mdat, or it lies past the end
                moovHint = m
                scheduleLocked() // fetch it now
            }
        }
    }

    private class Halt : RuntimeException() {
        override fun fillInStackTrace(): Throwable = this
    }

    private class Permanent(msg: String, val gone: Boolean) : RuntimeException(msg)

    companion object {
        /** 206 Content-Range header: start offset and total length (-1 when unknown) */
        private fun parseContentRange(h: String?): Pair<Long, Long>? {
            if (h == null) return null
            val m = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""").find(h) ?: return null
            val s = m.groupValues[1].toLongOrNull() ?: return null
            val t = m.groupValues[3].toLongOrNull() ?: -1
            return s to t
        }

        /** `Content-Range: bytes * /<total>` from a 416 */
        private fun parseStarTotal(h: String?): Long =
            h?.let { Regex("""bytes\s+\*/(\d+)""").find(it)?.groupValues?.get(1)?.toLongOrNull() } ?: -1

        /** Compares two ETag values */
        private fun sameEtag(a: String, b: String) =
            a.removePrefix("W/").trim(*charArrayOf('"')) == b.removePrefix("W/").trim(*charArrayOf('"'))

        /** Short one-line description of an exception */
        private fun describe(e: Exception): String = buildString {
            append(e.javaClass.simpleName)
            e.message?.replace('\n', ' ')?.take(120)?.takeIf { it.isNotBlank() }?.let { append(": ").append(it) }
        }

        private const val META_VERSION = 1

        /** Read and copy buffer size */
        private const val CHUNK = 65_536

        /** Minimum read-ahead window */
        private const val NEAR_MIN = 256L * 1024

        /** A worker stops once more than this much data right ahead of it is already cached */
        private const val SKIP_MAX = 512L * 1024

        /** Force a durable meta write after this much newly published data ... */
        private const val PERSIST_BYTES = 4L * 1024 * 1024

        /** ... or this much time */
        private const val PERSIST_MS = 3_000L

        /** Capacity check once this much new data has arrived */
        private const val TRIM_EVERY_BYTES = 16L * 1024 * 1024

        private const val MAX_WORKERS = 2

        /** reader wait tick */
        private const val WAIT_TICK_MS = 250L

        private const val READ_TIMEOUT_MS = 20_000

        /** No new bytes for this long ends [awaitComplete] */
        private const val FETCH_STALL_MS = 30_000L
        private const val FETCH_MAX_ERRORS = 2
        private const val SIZE_WAIT_MS = 20_000L

        /** A complete video is revalidated at most this often */
        private const val VALIDATE_EVERY_MS = 24L * 60 * 60 * 1000

        /** Head bytes read back from disk to find the moov span */
        private const val HEAD_BYTES = 64

        private const val TAG = "SecureMedia"

        /** Register the entry, no data gets fetched until first demand */
        fun load(app: Context, key: String, kind: MediaKind, url: String, dir: File): MediaEntry {
            dir.mkdirs()
            val e = MediaEntry(app, key, kind, url, File(dir, "$key.bin"), File(dir, "$key.idx"))
            val json = SecureBox.readString(app, e.metaFile)
            if (json != null && e.restore(json)) {
                e.metaFile.setLastModified(System.currentTimeMillis()) //refresh the index timestamp
                if (kind == MediaKind.VIDEO && e.ranges.runEnd(0) >= HEAD_BYTES) {
                    //learn the moov span from the head already on disk
                    runCatching {
                        val head = ByteArray(HEAD_BYTES)
                        RandomAccessFile(e.dataFile, "r").use { it.readFully(head) }
                        SecureBox.ctr(app, e.iv, 0, head, 0, HEAD_BYTES)
                        e.lock.withLock { e.learnMoovLocked(head, HEAD_BYTES) }
                    }
                }
            } else {
                // no usable index: start this file from scratch
                e.dataFile.delete()
                e.metaFile.delete()
            }
            return e
        }

        // ----------------------------------------------------------- small IO helpers

        /** Fill buf[off, off+n) from the channel starting at pos */
        @Throws(IOException::class)
        private fun readFully(ch: FileChannel, buf: ByteArray, off: Int, n: Int, pos: Long) {
            val bb = ByteBuffer.wrap(buf, off, n)
            var at = pos
            while (bb.hasRemaining()) {
                val r = ch.read(bb, at)
                if (r < 0) throw IOException("cache file shorter than its index")
                at += r
            }
        }

        /** Write n bytes of buf at pos */
        @Throws(IOException::class)
        private fun writeFully(ch: FileChannel, buf: ByteArray, n: Int, pos: Long) {
            val bb = ByteBuffer.wrap(buf, 0, n)
            var at = pos
            while (bb.hasRemaining()) at += ch.write(bb, at)
        }
    }
}
