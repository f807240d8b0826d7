/*
 * Decides whether a batch of sequence numbers extends a known highest sequence without gaps, and
 * in debuggable builds tests that rule once per process against fixed cases and logs the outcome.
 * The shared checked flag is what limits the self-check to its first call.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

object ChannelLive {
    private const val TAG = "ChannelLive"
    /**
     * Set on the first selfCheckOnce call, even when the build is not debuggable, so later calls
     * return at once.
     */
    private var checked = false

    /**
     * True when [seqs] holds nothing above [hi], or every seq from `hi + 1` up to the
     * largest one in [seqs]. Duplicates count once.
     */
    fun contiguous(hi: Long, seqs: Collection<Long>): Boolean {
        if (seqs.isEmpty()) return true
        // A set collapses duplicates, so 11, 11, 12 counts as two distinct values.
        val have = seqs.toHashSet()
        val top = have.max()
        if (top <= hi) return true
        // The range hi+1..top holds top-hi values, so more of them than distinct seqs means a
        // hole: hi 10 with {12} gives 2 > 1, false. This also skips looping over huge ranges.
        if (top - hi > have.size) return false
        for (s in hi + 1..top) if (s !in have) return false
        return true
    }

    /**
     * Debug builds check [contiguous] against fixed cases, once per process, and log the result.
     */
    fun selfCheckOnce(context: Context) {
        if (checked) return
        checked = true
        // Release builds stop here, after the flag is set.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return

        val failures = mutableListOf<String>()
        fun expect(name: String, got: Boolean, want: Boolean) {
            if (got != want) failures += "$name: $got != $want"
        }

        expect("empty", contiguous(10, emptyList()), true)
        expect("next one", contiguous(10, listOf(11)), true)
        expect("run", contiguous(10, listOf(13, 11, 12)), true)
        expect("tombstone fills the run", contiguous(10, listOf(11, 12, 13)), true)
        expect("one missing", contiguous(10, listOf(11, 13)), false)
        expect("first missing", contiguous(10, listOf(12)), false)
        expect("duplicates", contiguous(10, listOf(11, 11, 12)), true)
        expect("duplicates hide a hole", contiguous(10, listOf(12, 12)), false)
        expect("not above hi", contiguous(10, listOf(9, 10)), true)

        if (failures.isEmpty()) {
            Log.i(TAG, "ChannelLive: selfCheck OK")
        } else {
            Log.e(TAG, "ChannelLive: selfCheck FAILED: $failures")
        }
    }

}
