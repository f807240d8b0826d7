/*
 * Keeps an on-disk cache of media under the no-backup directory, with one subdirectory per
 * MediaKind, where all files for one url share a hashed key prefix (an ".idx" index and a ".bin"
 * data file among them). acquire hands out shared MediaEntry objects from the live map, forget
 * moves them to orphans, and checkIdle retires them on one background HandlerThread before trim
 * runs. trim and prune delete unheld groups oldest first, by the index file's modification time,
 * against a size cap and a free-space floor that both scale with total storage. The maps are
 * guarded by the object's monitor, and an owner marker wipes the cache when the signed-in phone
 * changes.
 */
package com.lanvinix.marketpulse.v6.media

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.StatFs
import android.system.Os
import android.util.Log
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.v6.secure.SecureBox
import java.io.File

object MediaCacheStore {

    /**
     * The hard ceiling of the cache size: effectiveCap never returns more than this.
     */
    const val CAP_BYTES: Long = 2L * 1024 * 1024 * 1024

    /**
     * Lower bound used by effectiveCap when a tenth of total storage is smaller than this.
     */
    private const val MIN_CAP: Long = 256L * 1024 * 1024

    /**
     * floorFree lowers this to a tenth of total storage, e.g. an 8 GiB device gives about 819 MiB.
     */
    const val FLOOR_FREE: Long = 1024L * 1024 * 1024

    /**
     * Below this free space makeRoom gives up; hardMinFree lowers it to a twentieth of total
     * storage.
     */
    const val HARD_MIN_FREE: Long = 300L * 1024 * 1024

    private const val ROOT = "secure-media"

    private const val OWNER = "owner.bin"

    private const val TRASH = ".trash-"

    private const val TAG = "SecureMedia"

    /**
     * Entries handed out by acquire, keyed by keyOf; a key present here keeps its files safe from
     * trim, prune and wipe.
     */
    private val live = HashMap<String, MediaEntry>()

    /**
     * Entries dropped from live but not yet dead, kept so checkIdle can still retire them.
     */
    private val orphans = HashSet<MediaEntry>()

    /**
     * Written on the connectivity callback thread and read elsewhere; it stays true until watchNet
     * first reads the state.
     */
    @Volatile
    var netUp = true
        private set

    /**
     * Set only after registration succeeds, so a failed registration is retried on the next
     * acquire or warmUp.
     */
    private var watching = false

    /**
     * Caches the account tag already checked, so ensureOwnerLocked skips the marker read; null
     * forces a re-read.
     */
    private var ownerTag: String? = null

    private val thread by lazy { HandlerThread("SecureMedia").apply { start() } }

    private val mHandler by lazy { Handler(thread.looper) }

    /**
     * Negative delays are clamped to zero; tasks from later and io run one at a time on the same
     * thread.
     */
    fun later(ms: Long, r: () -> Unit) { mHandler.postDelayed(r, ms.coerceAtLeast(0)) }

    fun io(r: () -> Unit) { mHandler.post(r) }

    fun root(app: Context): File = File(app.noBackupFilesDir, ROOT)

    fun dir(app: Context, kind: MediaKind): File = File(root(app), kind.dir)

    /**
     * Starts network watching and checks the owner first, which may wipe the whole cache, then
     * reuses the live entry or loads one from disk. A dead or detached entry is replaced in live
     * by the fresh one.
     */
    @Synchronized
    fun acquire(
        app: Context,
        url: String,
        kind: MediaKind,
        schedule: Boolean = true,
    ): MediaEntry {
        watchNet(app)
        ensureOwnerLocked(app)
        val key = keyOf(kind, url)
        var e = live[key]?.takeIf { !it.dead && !it.detached }
        if (e == null) {
            e = MediaEntry.load(app, key, kind, url, dir(app, kind))
            live[key] = e
        }
        e.attach(schedule)
        return e
    }

    @Synchronized
    fun forget(e: MediaEntry) {
        if (live[e.key] === e) live.remove(e.key)
        if (!e.dead) orphans.add(e)
        checkIdleLater(e, 0)
    }

    @Synchronized
    fun completeFile(app: Context, url: String, kind: MediaKind): File? {
        val key = keyOf(kind, url)
        live[key]?.takeIf { !it.dead && !it.detached }?.let {
            return if (it.isComplete) it.dataFile else null
        }
        val d = dir(app, kind)
        if (!File(d, "$key.idx").exists()) return null
        val e = MediaEntry.load(app, key, kind, url, d)
        return if (e.isComplete) e.dataFile else null
    }

    @Synchronized
    fun peek(app: Context, url: String, kind: MediaKind): CacheProgress? {
        val key = keyOf(kind, url)
        live[key]?.takeIf { !it.dead && !it.detached }?.let { return it.progress() }
        val d = dir(app, kind)
        if (!File(d, "$key.idx").exists()) return null
        return MediaEntry.load(app, key, kind, url, d).progress().takeIf { it.cachedBytes > 0 }
    }

    /**
     * Maps a data file back to its entry; the file must sit directly in the kind's directory and
     * end in ".bin".
     */
    fun acquireByFile(app: Context, file: File, kind: MediaKind): MediaEntry? {
        val d = dir(app, kind)
        if (file.parentFile?.absolutePath != d.absolutePath) return null
        if (!file.name.endsWith(".bin")) return null
        val key = file.name.removeSuffix(".bin")
        // The url comes from the live entry if there is one, else from the stored index.
        val url = synchronized(MediaCacheStore) { live[key]?.takeIf { !it.dead }?.url }
            ?: SecureBox.readString(app, File(d, "$key.idx"))
                ?.let { runCatching { org.json.JSONObject(it).optString("u") }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
            ?: return null
        // Rehashing the recovered url must give the same key, which rejects an index whose url
        // belongs to another key or kind.
        if (keyOf(kind, url) != key) return null
        return acquire(app, url, kind, schedule = false)
    }

    @Synchronized
    fun prune(app: Context, kind: MediaKind, maxAgeMs: Long, maxBytes: Long) {
        val files = dir(app, kind).listFiles() ?: return
        val now = System.currentTimeMillis()
        val groups = files.groupBy { it.name.substringBefore('.') }
            .filterKeys { it !in live.keys }
            .map { (key, fs) ->
                val timeFile = fs.firstOrNull { it.name == "$key.idx" }
                Item(key, fs, timeFile?.lastModified() ?: 0L, fs.sumOf { allocated(it) })
            }.sortedBy { it.usedAt }
        var total = groups.sumOf { it.size }
        for (g in groups) {
            // The age test still applies once the size is under the limit, so old groups later in
            // the order are also deleted.
            if (now - g.usedAt <= maxAgeMs && total <= maxBytes) continue
            g.files.forEach { it.delete() }
            total -= g.size
        }
    }

    private class Item(val key: String, val files: List<File>, val usedAt: Long, val size: Long)

    fun checkIdleLater(e: MediaEntry, delayMs: Long) = later(delayMs) { checkIdle(e) }

    /**
     * retireIfIdle returns 0 when the entry is retired and a positive delay to retry; any other
     * value stops the checks. trim is queued outside the lock and only once appRef is set.
     */
    private fun checkIdle(e: MediaEntry) {
        var done = false
        var again = -1L
        synchronized(this) {
            val inLive = live[e.key] === e
            if (!inLive && e !in orphans) return
            again = e.retireIfIdle()
            if (again == 0L) {
                if (inLive) live.remove(e.key)
                orphans.remove(e)
                done = true
            } else if (again <= 0) again = -1
        }
        if (again > 0) checkIdleLater(e, again)
        if (done) appRef?.let { a -> io { runCatching { trim(a) } } }
    }

    @Volatile private var appRef: Context? = null

    /**
     * Always trims. It returns true if free space already met the floor, otherwise only if
     * trimming leaves the hard minimum.
     */
    fun makeRoom(app: Context): Boolean {
        if (freeBytes(app) >= floorFree(app)) { trim(app); return true }
        trim(app)
        return freeBytes(app) >= hardMinFree(app)
    }

    /**
     * Stricter than makeRoom: after trimming it needs the full floor, not the hard minimum.
     */
    fun canGrow(app: Context): Boolean {
        if (freeBytes(app) >= floorFree(app)) return true
        trim(app)
        return freeBytes(app) >= floorFree(app)
    }

    private fun floorFree(app: Context) = minOf(FLOOR_FREE, totalStorage(app) / 10)

    private fun hardMinFree(app: Context) = minOf(HARD_MIN_FREE, totalStorage(app) / 20)

    @Volatile private var totalStorageBytes = 0L
    /**
     * If StatFs fails or reports zero, it assumes 32 GiB, and that value is cached like a real
     * reading.
     */
    private fun totalStorage(app: Context): Long {
        if (totalStorageBytes > 0) return totalStorageBytes
        var t = runCatching { root(app).apply { mkdirs() }.let { StatFs(it.path).totalBytes } }
            .getOrDefault(0L)
        if (t <= 0) t = 32L * 1024 * 1024 * 1024
        totalStorageBytes = t
        return t
    }

    @Synchronized
    fun trim(app: Context) {
        val items = ArrayList<Item>()
        var total = 0L
        for (kind in MediaKind.values()) {
            val files = dir(app, kind).listFiles() ?: continue
            for ((key, fs) in files.groupBy { it.name.substringBefore('.') }) {
                val size = fs.sumOf { allocated(it) }
                if (key in live.keys) { total += size; continue }
                // Groups without an index file are leftovers and get removed at once.
                val timeFile = fs.firstOrNull { it.name == "$key.idx" }
                if (timeFile == null) { fs.forEach { it.delete() }; continue }
                total += size
                items.add(Item(key, fs, timeFile.lastModified(), size))
            }
        }
        val cap = effectiveCap(app)
        val floor = floorFree(app)
        var free = freeBytes(app)
        if (total <= cap && free >= floor) return
        var dropped = 0
        for (g in items.sortedBy { it.usedAt }) {
            if (total <= cap && free >= floor) break
            g.files.forEach { it.delete() }
            total -= g.size
            // Free space is estimated by adding each deleted size instead of asking StatFs again;
            // it saturates because freeBytes may already be Long.MAX_VALUE.
            free = if (free > Long.MAX_VALUE - g.size) Long.MAX_VALUE else free + g.size
            dropped++
        }
        if (dropped > 0) {
            val mb = 1024 * 1024
            Log.i(TAG, "trim: dropped $dropped old file(s); cache now ${total / mb}MB, free ${free / mb}MB")
        }
    }

    /**
     * A 64 GiB device gives 6.4 GiB, lowered to 2 GiB; a 1 GiB device gives about 102 MiB, raised
     * to 256 MiB.
     */
    private fun effectiveCap(app: Context) = minOf(CAP_BYTES, maxOf(MIN_CAP, totalStorage(app) / 10))

    /**
     * If StatFs fails it reports Long.MAX_VALUE, so free-space checks pass.
     */
    fun freeBytes(app: Context): Long =
        runCatching { root(app).apply { mkdirs() }.let { StatFs(it.path).availableBytes } }
            .getOrDefault(Long.MAX_VALUE)

    // Space actually taken on disk (512-byte blocks), falling back to the file length.
    private fun allocated(f: File): Long = try {
        Os.stat(f.path).st_blocks * 512L
    } catch (e: Exception) {
        f.length()
    }

    fun usage(app: Context, kind: MediaKind): Long =
        dir(app, kind).listFiles()?.sumOf { allocated(it) } ?: 0L

    @Synchronized
    fun wipe(app: Context, keepInUse: Boolean, kinds: Set<MediaKind>) {
        appRef = app
        live.values.filter { it.kind in kinds && (!keepInUse || !it.inUse()) }
            .forEach { it.kill(); live.remove(it.key) }
        orphans.filter { it.kind in kinds && (!keepInUse || !it.inUse()) }
            .forEach { it.kill(); orphans.remove(it) }
        for (kind in kinds) {
            val d = dir(app, kind)
            if (!d.exists()) continue
            if (live.values.none { it.kind == kind }) {
                // The nanoTime suffix keeps trash names distinct, and warmUp removes any left
                // behind.
                val trash = File(root(app), "$TRASH${kind.dir}-${System.nanoTime()}")
                if (d.renameTo(trash)) Thread { trash.deleteRecursively() }.start()
                else d.deleteRecursively()
            } else {
                d.listFiles()?.forEach {
                    if (live.containsKey(it.name.substringBefore('.'))) return@forEach
                    it.delete()
                }
            }
        }
        // Only a full wipe of every kind without keepInUse clears the owner marker and ownerTag.
        if (!keepInUse && kinds.size == MediaKind.values().size) {
            File(root(app), OWNER).delete()
            ownerTag = null
        }
    }

    /**
     * Removes legacy plaintext directories and leftover trash, then checks the network and owner
     * under the lock, then trims.
     */
    fun warmUp(app: Context) {
        appRef = app
        for (legacy in listOf("voices", "stories")) {
            val old = File(app.cacheDir, legacy)
            if (old.exists()) {
                val n = old.listFiles()?.size ?: 0
                old.deleteRecursively()
                Log.i(TAG, "removed the old plaintext cache cacheDir/$legacy ($n file(s))")
            }
        }
        root(app).listFiles()?.forEach { f ->
            if (f.name.startsWith(TRASH)) f.deleteRecursively()
        }
        synchronized(this) {
            watchNet(app)
            ensureOwnerLocked(app)
        }
        trim(app)
    }

    // Wipes the cache when it was filled for another account than the signed-in one.
    private fun ensureOwnerLocked(app: Context) {
        appRef = app
        // The caller must hold the monitor, since this may call wipe. The marker is written even
        // when nothing needed wiping.
        if (SecureBox.temporaryKey) return
        val phone = Session.userPhone(app) ?: return
        val tag = sha256Hex("owner|$phone").take(24)
        if (tag == ownerTag) return
        val marker = File(root(app), OWNER)
        val onDisk = SecureBox.readString(app, marker)
        if (onDisk != tag) {
            val hadAnything = MediaKind.values().any { dir(app, it).listFiles()?.isNotEmpty() == true }
            if (hadAnything) {
                Log.i(TAG, "media cache was not made for this account: wiping")
                wipe(app, keepInUse = false, kinds = MediaKind.values().toSet())
            }
            SecureBox.writeString(app, marker, tag)
        }
        ownerTag = tag
    }

    /**
     * onAvailable copies live under the lock and calls netBack outside it; onLost re-reads the
     * state, since another network may still be up.
     */
    private fun watchNet(app: Context) {
        if (watching) return
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? android.net.ConnectivityManager ?: return
        netUp = isUp(cm)
        runCatching {
            cm.registerDefaultNetworkCallback(object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    netUp = true
                    val snapshot = synchronized(MediaCacheStore) { live.values.toList() }
                    snapshot.forEach { it.netBack() }
                }
                override fun onLost(network: android.net.Network) { netUp = isUp(cm) }
            })
            watching = true
        }
    }

    /**
     * The active network must declare the INTERNET capability; any exception counts as up.
     */
    private fun isUp(cm: android.net.ConnectivityManager): Boolean = runCatching {
        val n = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(n)
        caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(true)

    /**
     * 32 hex digits of SHA-256; the kind is hashed in, so one url under two kinds gives two keys.
     */
    fun keyOf(kind: MediaKind, url: String): String =
        sha256Hex("${kind.dir}|${canonical(url)}").take(32)

    // Urls on our own hosts are keyed by path only, so the host name does not matter.
    fun canonical(url: String): String {
        // Unparseable urls are keyed by the raw string; u.file keeps the path and the query.
        val u = runCatching { java.net.URL(url) }.getOrNull() ?: return url
        return if (com.lanvinix.marketpulse.net.Endpoints.isOurHost(u.host)) "our:${u.file}" else url
    }

    private fun sha256Hex(s: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
