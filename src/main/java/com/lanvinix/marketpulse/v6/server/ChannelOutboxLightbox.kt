/*
 * Returns an outbox item's stored media bytes, looked up by item id.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context

internal suspend fun lightboxBytes(app: Context, item: ChannelOutbox.Item): ByteArray? {
        return OutboxMedia.readAll(app, item.id)
    }
