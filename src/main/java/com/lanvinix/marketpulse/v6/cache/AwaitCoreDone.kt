package com.lanvinix.marketpulse.v6.cache

/** Suspends until the cache's core pass has completed. */
suspend fun awaitCoreDone() {
    // Shared by all callers; nothing here ever completes coreDone.
    ChanCache.coreDone.await()
}
