package com.lanvinix.marketpulse.v6.media

import java.util.TreeMap

/**
 * A file's cached byte ranges: disjoint, sorted maximal runs, coalesced on add, maintaining
 * the summed byte count [bytes].
 *
 * Not thread-safe.
 */
class MediaRanges {
    // Disjoint, sorted runs: start -> end (end EXCLUSIVE).
    private val map = TreeMap<Long, Long>()

    var bytes = 0L
        private set

    val isEmpty: Boolean get() = map.isEmpty()

    /**
     * Merge [start, end) into the set; returns the bytes NEWLY cached (0 when the range was
     * already fully held). Overlapping and adjacent runs coalesce.
     */
    fun add(start: Long, end: Long): Long {
        if (end <= start) return 0
        val before = bytes
        var s = start
        var e = end
        // A run starting at or before s that reaches s — or touches it — merges.
        map.floorEntry(s)?.let { prev ->
            if (prev.value >= s) {
                s = prev.key
                e = maxOf(e, prev.value)
                map.remove(prev.key)
                // Removed runs are subtracted so that overlap is counted once. With [0,10) held,
                // adding [5,15) moves bytes from 10 to 15 and returns 5.
                bytes -= (prev.value - prev.key)
            }
        }
        // Absorb every run starting inside [s, e] — including one exactly at e (adjacent).
        while (true) {
            val next = map.ceilingEntry(s) ?: break
            if (next.key > e) break
            e = maxOf(e, next.value)
            map.remove(next.key)
            bytes -= (next.value - next.key)
        }
        map[s] = e
        bytes += (e - s)
        return bytes - before
    }

    /** The exclusive end of the run containing [pos], or -1 when [pos] is a hole. 0 → prefix length. */
    fun runEnd(pos: Long): Long {
        val floor = map.floorEntry(pos) ?: return -1L
        // The comparison is strict because ends are exclusive: with [0,10), runEnd(10) is -1.
        return if (floor.value > pos) floor.value else -1L
    }

    /** The first not-cached byte at or after [from] — step out of any run, else [from] itself. -1 at EOF. */
    fun nextGap(from: Long, total: Long): Long {
        var g = from.coerceAtLeast(0)
        val floor = map.floorEntry(g)
        if (floor != null && floor.value > g) g = floor.value
        // A negative total turns off the end check. A total of 0 always gives -1.
        return if (total in 0..g) -1L else g
    }

    /** True once [0, total) is fully held. */
    fun complete(total: Long): Boolean = total > 0 && runEnd(0L) >= total

    /** The last run's exclusive end, or 0 when empty. */
    fun maxEnd(): Long = map.lastEntry()?.value ?: 0L

    fun clear() { map.clear(); bytes = 0L }

    /** Flat [s0,e0,s1,e1,…] of the runs. */
    fun toFlat(): LongArray = LongArray(map.size * 2).also { out ->
        var i = 0
        for ((s, e) in map) { out[i++] = s; out[i++] = e }
    }
}
