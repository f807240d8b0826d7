package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.cache.ChanCache
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshChannels(
    ctx: Context,
    fresh: Boolean,
    gen: Int,
    scope: CoroutineScope,
) {
    // Stamped before the request, so a failed or stale call still counts as a list attempt.
    ChannelStore.lastListAt = System.currentTimeMillis()
    when (val r = V6Channels.list(ctx, fresh)) {
        is Api.Result.Ok -> if (gen == ChannelStore.epoch) {
            ChannelStore.channels = r.data.channels
            ChannelStore.canCreate = r.data.canCreate
            ChannelStore.myUserId = r.data.userId
            ChannelStore.loaded = true
            ChannelStore.unavailableUntil = 0
            // Rebuild the last-seen rev map from this list rather than merging
            // into it, so channels no longer listed drop out.
            ChannelStore.rowRev.clear()
            r.data.channels.forEach { c -> c.lastRev?.let { ChannelStore.rowRev[c.id] = it } }
            // Hand the same list response to the channel cache.
            ChanCache.onList(ctx, scope, r.data.channels)
        }
        is Api.Result.Err -> if (gen == ChannelStore.epoch && r.status == 404) {
            // A 404 marks the list unavailable for 10 minutes (600,000 ms); other errors change
            // nothing.
            ChannelStore.unavailableUntil = System.currentTimeMillis() + 600_000
        }
    }
}
