package com.lanvinix.marketpulse.v6.server

import android.content.Context

/**
 * Polls the channel while its screen is open.
 */
private class ChannelPoller(private val ctx: Context, private val channelId: String) {
    /**
     * Returns only when ChannelStore.pollWhileOpen returns.
     */
    suspend fun run() {
        ChannelStore.pollWhileOpen(ctx, channelId)
    }
}
