/*
 * Decodes an item's stored preview off the main thread, then applies it to the item unless the
 * outbox epoch has moved on meanwhile.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The background thumbnail decode of [ChannelOutbox]'s `loadPreview`. */
class PreviewLoad(
    private val startEpoch: Int,
    private val item: ChannelOutbox.Item,
    private val app: Context,
) {
    suspend fun run() {
        val preview = withContext(Dispatchers.IO) { OutboxMedia.readPreview(app, item) }
        // A stale epoch discards the result.
        if (preview != null && startEpoch == ChannelOutbox.epoch) {
            item.preview = preview.bitmap.asImageBitmap()
            // Dimensions already set on the item are kept; the preview only fills missing ones.
            if (item.width == null) item.width = preview.width
            if (item.height == null) item.height = preview.height
        }
    }
}
