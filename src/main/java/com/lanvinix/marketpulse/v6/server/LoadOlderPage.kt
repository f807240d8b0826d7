/*
 * Fetches the messages before seq `first` and merges them into ChannelStore, dropping the result
 * if ChannelStore.epoch no longer equals `gen`.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels

/** Fetch one older page and merge it into the channel's messages. */
internal suspend fun loadOlderPage(ctx: Context, id: String, first: Long, gen: Int) {
    when (val gr = V6Channels.messages(ctx, id, V6Channels.Mode.Before(first))) {
        is Api.Result.Ok -> if (gen == ChannelStore.epoch) {
            ChannelStore.merge(id, gr.data.messages)
            ChannelStore.hasOlder[id] = gr.data.hasMore
        }
        is Api.Result.Err -> Unit
    }
    // The loading flag is cleared after errors too, but only within the same epoch.
    if (gen == ChannelStore.epoch) ChannelStore.loadingOlder[id] = false
}
