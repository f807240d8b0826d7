/*
 * Turns a picked content Uri into an outbox item and hands it to ChannelOutbox.prepare with a
 * stream supplier. Pick info is loaded on the IO dispatcher, and for images so are the bytes and a
 * 64-pixel preview. The item is registered with ChannelOutbox.added before preparation. Images are
 * compressed toward the kind's limit, while other kinds over the limit fail at once.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.util.TextEntity
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun ChannelOutbox.sendPicked(
    kind: String,
    startEpoch: Int,
    channelId: String,
    caption: String?,
    captionEntities: List<TextEntity>,
    reply: V6Channels.ReplyRef?,
    title: String?,
    app: Context,
    uri: Uri
) {
    val info = withContext(Dispatchers.IO) { OutboxMedia.query(app, uri) }
    val limit = OutboxMedia.limitOf(kind)
    var bytes: ByteArray? = null
    // Stays -1 unless the image path runs: 0 when the Uri yields no bytes, otherwise the
    // compressed byte count.
    var shrunk = -1L
    var preview: OutboxMedia.Preview? = null
    if (kind == "image") {
        withContext(Dispatchers.IO) {
            // A null stream leaves bytes null, which sends the preview to the Uri-based fallback
            // below.
            bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            preview = bytes?.let { OutboxMedia.previewBytes(it, maxDim = 64) }
            if (bytes == null) {
                shrunk = 0
                preview = OutboxMedia.preview(app, uri, maxDim = 64)
            } else if (bytes!!.size > limit) {
                bytes = PhotoCompress.shrink(app, uri, bytes, bytes!!.size.toLong(), info.name, limit).bytes
                shrunk = bytes!!.size.toLong()
            }
        }
    }
    // If the outbox epoch changed during the IO work, the pick is dropped before any item exists.
    if (startEpoch != epoch) return
    // The in-memory byte count wins, so a photo shrunk from 9,000,000 to 900,000 bytes reports
    // 900,000; otherwise the queried size is used.
    val size = when {
        bytes != null -> bytes!!.size.toLong()
        shrunk > limit -> shrunk
        else -> info.size
    }
    val item = ChannelOutbox.Item(
        ChannelOutbox.newId(),
        channelId,
        kind,
        caption.orEmpty(),
        captionEntities,
        reply,
        false,
        null,
        System.currentTimeMillis(),
        info.name,
        info.mime,
        size,
        emptyList(),
        null,
        preview?.width,
        preview?.height,
        // Video-only display name; a blank one becomes null.
        title?.trim()?.takeIf { kind == "video" && it.isNotEmpty() },
    )
    item.preview = preview?.bitmap?.asImageBitmap()
    // Registered first, so both the too-big failure and prepare act on an item already in the
    // outbox.
    ChannelOutbox.added(item)
    if (kind == "image") {
        // Shrink the picked photo to the limit while preparing.
        ChannelOutbox.prepare(app, item, { shrinkPickedImage(app, uri, bytes, size, info, limit, item) }) { Unit }
    } else if (size > limit) {
        ChannelOutbox.fail(app, item, OutboxMedia.tooBigText(kind, size), false)
    } else {
        if (kind == "video") {
            // Probe the real duration + frame size off the main thread.
            scope.launch {
                val v = withContext(Dispatchers.IO) { OutboxMedia.videoInfo(app, uri) }
                // The probe fills only fields that are still null, so values set meanwhile are
                // kept.
                if (item.durationSec == null) item.durationSec = v.durationSec
                if (item.width == null) item.width = v.width
                if (item.height == null) item.height = v.height
            }
        }
        ChannelOutbox.prepare(app, item, {
            // A null stream from the resolver becomes a FileNotFoundException thrown inside the
            // supplier.
            app.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("uri")
        }) { Unit }
    }
}
