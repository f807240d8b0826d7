package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.v6.cache.ChanCache

/** Opens a channel: waits for cached messages, then loads the latest page when
 * there are none or the channel head is more than 500 seqs ahead; otherwise
 * fetches pinned (if missing), syncs and reconciles scheduled messages. */
internal suspend fun openChannel(id: String, gen: Int, ctx: Context) {
    ChanCache.awaitMessages(id)
    if (gen != ChannelStore.epoch) return
    // Highest local seq; messages without a seq are skipped, and null means none have one.
    val have = ChannelStore.messages[id]?.mapNotNull { it.seq }?.maxOrNull()
    val head = ChannelStore.channel(id)?.lastSeq
    // Example: head 1200 and have 600 give a gap of 600, so the latest page is loaded instead of
    // syncing.
    val gap = have != null && head != null && head - have > 500
    if (ChannelStore.messages[id].isNullOrEmpty() || gap) {
        ChannelStore.loadLatest(ctx, id, gen)
        return
    }
    if (ChannelStore.pinned[id] == null) ChannelStore.fetchPinned(ctx, id, gen)
    ChannelStore.syncNow(ctx, id, gen)
    ChannelStore.reconcileScheduled(ctx, id, gen)
}
