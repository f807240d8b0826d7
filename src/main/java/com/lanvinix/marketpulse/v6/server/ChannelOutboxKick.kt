/*
 * Hands the channel and generation straight to ChannelOutbox.work.
 */
package com.lanvinix.marketpulse.v6.server

internal suspend fun kickWork(channelId: String, generation: Int) {
        ChannelOutbox.work(channelId, generation)
    }
