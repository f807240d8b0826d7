package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.net.NetStatus

/**
 * mine is the Edit object this call registered, so only that exact entry may be cleared.
 */
internal suspend fun finishEdit(
        app: Context, channelId: String, msgId: String,
        text: String, entities: List<TextEntity>,
        generation: Int, mine: ChannelOutbox.Edit,
    ) {
        val res = V6Channels.edit(app, channelId, msgId, text, entities, null)
        // If the epoch moved during the request, the result is dropped and neither ChannelStore
        // nor edits is touched.
        if (generation != ChannelOutbox.epoch) return
        when (res) {
            is Api.Result.Ok -> {
                ChannelStore.upsertLocal(channelId, res.data)
                // Only the newest click of a burst may clear the edit — an older
                // coroutine landing late would drop a newer edit of the same
                // message. Compared by identity.
                if (ChannelOutbox.edits[msgId] === mine) ChannelOutbox.edits.remove(msgId)
            }
            is Api.Result.Err -> {
                // Cleared before the toast is shown, compared by identity.
                if (ChannelOutbox.edits[msgId] === mine) ChannelOutbox.edits.remove(msgId)
                // With no toast listener set, the error is not shown anywhere.
                ChannelOutbox.toast?.invoke(NetStatus.friendly(res.message), false)
            }
        }
    }
