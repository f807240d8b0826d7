/*
 * Deletes entry id from the outbox item's channel via V6Channels.delete, ignoring any returned
 * value.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.V6Channels

internal suspend fun deleteOutboxEntry(app: Context, item: ChannelOutbox.Item, id: String) {
    V6Channels.delete(app, item.channelId, id)
}
