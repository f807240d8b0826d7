package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.ui.AppViewModel

/**
 * Debounces pull‑to‑refresh for the videos feed.
 *
 * The underlying `force` flag is only honored once per [minGapMs] window;
 * calls within the gap degrade to a normal reload.
 */
internal object VideoRefresh {
    private var lastForcedAt = 0L
    fun maybeForce(vm: AppViewModel, minGapMs: Long) {
        val now = System.currentTimeMillis()
        // A call inside the gap leaves lastForcedAt alone, so the window counts from the last
        // forced load.
        if (now - lastForcedAt < minGapMs) {
            vm.loadVideos()
            return
        }
        lastForcedAt = now
        vm.loadVideos(true)
    }
}
