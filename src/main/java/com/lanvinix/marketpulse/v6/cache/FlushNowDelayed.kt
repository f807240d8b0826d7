package com.lanvinix.marketpulse.v6.cache

import kotlinx.coroutines.delay

/** Waits 1200 ms, then writes the cache. */
suspend fun flushNowDelayed() {
    // Cancelling during this pause skips the write, since delay is cancellable.
    delay(1200L)
    ChanCache.flushNow()
}
