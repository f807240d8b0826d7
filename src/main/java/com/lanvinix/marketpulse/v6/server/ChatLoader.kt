package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.channel.ChatList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/* Loads an older page when the index nears the start, but only once the list has been positioned. */
internal class ChatLoader(
    private val chat: ChatList,
    private val ctx: Context,
    private val appScope: CoroutineScope,
    private val ch: V6Channels.Channel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Indices 0 to 2 count as near the start. Every qualifying emission calls loadOlder again.
        if (value <= 2 && chat.positioned) ChannelStore.loadOlder(ctx, appScope, ch.id)
    }
}
