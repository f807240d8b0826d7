package com.lanvinix.marketpulse.v6.cache

import kotlinx.coroutines.delay

/** Debounced write after something was marked dirty: waits 1200 ms, then writes the cache. */
suspend fun markDirtyDelayed() {
    // Cancelling within 1200 ms skips this write, so repeated marks can collapse into one.
    delay(1200L)
    ChanCache.flushNow()
}
