/*
 * Returns all stored media bytes for an outbox item, looked up by id.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context

suspend fun readItemBytes(app: Context, item: ChannelOutbox.Item): ByteArray? =
    OutboxMedia.readAll(app, item.id)
