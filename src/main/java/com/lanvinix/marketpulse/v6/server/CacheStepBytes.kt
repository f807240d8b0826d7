package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.ImageCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads one item's bytes on the IO dispatcher and caches them unless the outbox epoch moved on.
internal suspend fun cacheStepBytes(startEpoch: Int, app: Context, path: String, item: ChannelOutbox.Item) {
    // Null bytes cache nothing. The epoch is read after the IO read returns, so a reset during the
    // read drops the bytes.
    val bytes = withContext(Dispatchers.IO) { readItemBytes(app, item) }
    if (bytes != null && startEpoch == ChannelOutbox.epoch) ImageCache.put(app, path, bytes)
}
