package com.lanvinix.marketpulse.v6.cache

/** Suspends until the cache's remaining pass has completed. */
suspend fun awaitRestDone() {
    // Shared by all callers; nothing here ever completes restDone.
    ChanCache.restDone.await()
}
