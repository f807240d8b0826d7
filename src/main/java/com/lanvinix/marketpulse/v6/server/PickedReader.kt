/*
 * Reads picked content into memory when its reported size fits the limit and chooses a preview.
 * Results come back through the shared Ref holders: the read length and bytes are set only after a
 * successful read, then the preview is filled.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.net.Uri
import kotlin.jvm.internal.Ref

/**
 * The read step of [ChannelOutbox]'s `sendPicked` — reads the picked content
 * into memory when it fits [limit] and decodes its preview.
 */
class PickedReader(
    private val info: OutboxMedia.PickInfo,
    private val limit: Long,
    private val previewRef: Ref.ObjectRef<OutboxMedia.Preview>,
    private val bytesRef: Ref.ObjectRef<ByteArray>,
    private val app: Context,
    private val uri: Uri,
    private val readLenRef: Ref.LongRef,
) {
    suspend fun run() {
        if (info.size <= limit) {
            val bytes: ByteArray? = runCatching {
                app.contentResolver.openInputStream(uri)?.use {
                    ChannelOutbox.readCapped(it, limit + 1)
                }
            }.getOrNull()
            if (bytes != null) {
                readLenRef.element = bytes.size.toLong()
                bytesRef.element = if (bytes.size <= limit) bytes else null
            }
        }
        // Falls back to the uri when no bytes are held or decoding them yields null.
        previewRef.element = bytesRef.element?.let { OutboxMedia.decodePreview(it) }
            ?: PhotoCompress.preview(app, uri)
    }
}
