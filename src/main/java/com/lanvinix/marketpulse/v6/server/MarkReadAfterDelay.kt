package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.cache.ChanCache
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Marks a channel read up to `seq` after a random 0..3s delay. */
internal suspend fun markReadAfterDelay(gen: Int, ctx: Context, id: String, seq: Long) {
    delay(Random.nextLong(0, 3_000))
    // The epoch may change during the delay; a stale call sends nothing.
    if (gen != ChannelStore.epoch) return
    when (val wr = V6Channels.markRead(ctx, id, seq)) {
        is Api.Result.Ok -> if (gen == ChannelStore.epoch) {
            // The reply carries the new unread count, which replaces the local one.
            ChannelStore.channels = ChannelStore.channels
                .map { c -> if (c.id == id) c.copy(unread = wr.data) else c }
            ChanCache.readDelivered(id, seq)
        }
        is Api.Result.Err -> if (gen == ChannelStore.epoch) {
            ChannelStore.readSent.remove(id)
            // No response or server error: keep it pending; other rejections count as delivered.
            if (wr.status == 0 || wr.status >= 500) ChanCache.readPending(id, seq)
            else ChanCache.readDelivered(id, seq)
        }
    }
}
