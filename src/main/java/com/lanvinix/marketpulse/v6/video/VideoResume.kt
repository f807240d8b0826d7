/*
 * Remembers a playback position per id so a video can resume, with an in-memory cache in front of
 * a private SharedPreferences store. get fills the cache from prefs the first time an id is asked
 * for. update writes the cache on every call but persists at most once per PERSIST_GAP_MS per id,
 * then trims the store. clear bumps epoch and wipes both layers; public methods are synchronized
 * on the object.
 */
package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.content.SharedPreferences

object VideoResume {
    private const val PREFS = "v6_video_resume"
    private const val PERSIST_GAP_MS = 3_000L
    private const val MAX_ENTRIES = 300

    /**
     * A null value caches "known absent", so get skips rereading prefs for that id.
     */
    private val mem = HashMap<String, Entry?>()
    private val lastPersist = HashMap<String, Long>()

    @Volatile
    var epoch = 0
        private set

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun get(ctx: Context, id: String, url: String): Int {
        if (id.isBlank()) return 0
        val e = if (mem.containsKey(id)) {
            mem[id]
        } else {
            val raw = prefs(ctx).getString(id, null)
            val parsed = if (raw == null) null else decode(raw)
            mem[id] = parsed
            parsed
        }
        // Returns 0 when the stored entry was recorded for a URL with a different hash.
        if (e == null || e.url != url.hashCode()) return 0
        return PlaybackRules.startFrom(e.pos, e.dur)
    }

    @Synchronized
    fun update(
        ctx: Context, id: String, url: String, posMs: Int, durMs: Int, persist: Boolean = false, epoch: Int = VideoResume.epoch
    ) {
        // Callers that captured epoch before clear() carry a stale value, so their late updates
        // are dropped instead of restoring wiped data.
        if (id.isBlank() || epoch != this.epoch) return
        if (!PlaybackRules.resumable(posMs, durMs)) {
            remove(ctx, id); return
        }
        val now = System.currentTimeMillis()
        mem[id] = Entry(posMs, durMs.coerceAtLeast(0), now, url.hashCode())
        val last = lastPersist[id] ?: 0L
        // Throttle example: a write at t=0 persists, t=1000 only updates memory, and t=3500
        // persists again; persist=true bypasses this.
        if (!persist && now - last < PERSIST_GAP_MS) return
        lastPersist[id] = now
        val sp = prefs(ctx)
        val isNew = !sp.contains(id)
        sp.edit().putString(id, encode(mem[id]!!)).apply()
        // Pruning runs only when a new key pushes the store past MAX_ENTRIES.
        if (isNew && sp.all.size > MAX_ENTRIES) prune(ctx)
    }

    @Synchronized
    fun finish(ctx: Context, id: String) = remove(ctx, id)

    @Synchronized
    fun clear(ctx: Context) {
        epoch++
        mem.clear()
        lastPersist.clear()
        prefs(ctx).edit().clear().apply()
    }

    private fun remove(ctx: Context, id: String) {
        // True unless memory already caches the id as absent; an uncached id may still exist in
        // prefs.
        val wasStored = mem[id] != null || !mem.containsKey(id)
        mem[id] = null
        lastPersist.remove(id)
        if (wasStored) prefs(ctx).edit().remove(id).apply()
    }

    // Drops the oldest stored entries beyond MAX_ENTRIES, newest kept first.
    private fun prune(ctx: Context) {
        val sp = prefs(ctx)
        val all = sp.all
        // Values that fail to decode are skipped here, so prune never removes them.
        val keep = all.mapNotNull { (key, value) ->
            (value as? String)?.let { decode(it)?.let { e -> key to e.at } }
        }.sortedByDescending { it.second }
            .drop(MAX_ENTRIES)
        if (keep.isEmpty()) return
        val edit = sp.edit()
        keep.forEach {
            edit.remove(it.first)
            mem.remove(it.first)
        }
        edit.apply()
    }

    private fun encode(e: Entry) = "${e.pos}|${e.dur}|${e.at}|${e.url}"

    private fun decode(s: String): Entry? {
        val p = s.split('|')
        if (p.size < 4) return null
        // pos and url must parse or the entry is discarded; dur and at fall back to 0, so
        // "5|x|y|7" yields pos 5, url 7.
        return Entry(p[0].toIntOrNull() ?: return null, p[1].toIntOrNull() ?: 0, p[2].toLongOrNull() ?: 0L, p[3].toIntOrNull() ?: return null)
    }

    private data class Entry(val pos: Int, val dur: Int, val at: Long, val url: Int)
}
