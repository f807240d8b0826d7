package com.lanvinix.marketpulse.v6.server

import android.content.Context

/** Re-fetches the channel's pinned messages. */
internal suspend fun reloadPinned(ctx: Context, id: String, gen: Int) {
    // Fetches even when pinned messages are already loaded, unlike openChannel.
    ChannelStore.fetchPinned(ctx, id, gen)
}
