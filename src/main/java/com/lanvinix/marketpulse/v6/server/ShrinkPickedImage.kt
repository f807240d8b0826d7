package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Returns the shrunk photo and records the compressor's chosen mime type and file name on the
 * item.
 */
suspend fun shrinkPickedImage(
    app: Context,
    uri: Uri,
    bytes: ByteArray?,
    size: Long,
    info: OutboxMedia.PickInfo,
    limit: Long,
    item: ChannelOutbox.Item
): InputStream {
    // Shrink to the channel's photo limit.
    val out = PhotoCompress.shrink(app, uri, bytes, size, info.name, limit)
    // Carry over the type and file name the compressor settled on.
    out.mime?.let { item.mime = it }
    out.name?.let { item.fileName = it }
    // The whole result is held in memory.
    return ByteArrayInputStream(out.bytes)
}
