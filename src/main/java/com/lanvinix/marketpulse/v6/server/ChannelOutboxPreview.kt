/*
 * Rebuilds an outbox item's preview by decoding its stored media bytes.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context

internal suspend fun previewFromStore(app: Context, item: ChannelOutbox.Item): OutboxMedia.Preview? {
        // Missing bytes yield a null preview without decoding.
        val bytes = OutboxMedia.readAll(app, item.id) ?: return null
        return OutboxMedia.decodePreview(bytes)
    }
