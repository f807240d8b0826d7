package com.lanvinix.marketpulse.v6.server

import android.content.Context
import java.io.InputStream

/**
 * The cancellable copy of [PrepareTask]'s `withContext(IO)` block — opens the
 * source stream and writes it to the item's file, observing cancellation and a
 * stale epoch. Returns the byte count written.
 */
class PrepareWrite(
    private val open: suspend () -> InputStream,
    private val app: Context,
    private val item: ChannelOutbox.Item,
    private val startEpoch: Int,
) {
    /**
     * `use` closes the source stream however the write ends.
     */
    suspend fun run(): Long = open().use { stream ->
        OutboxMedia.write(app, item.id, stream, OutboxMedia.limitOf(item.kind)) {
            // The write polls this and stops once the item is cancelled or the epoch moves on.
            item.cancelled || startEpoch != ChannelOutbox.epoch
        }
    }
}
