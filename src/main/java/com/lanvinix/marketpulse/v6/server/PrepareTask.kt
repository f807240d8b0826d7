package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.util.Log
import com.lanvinix.marketpulse.v6.L
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The copy-to-file job of [ChannelOutbox]'s `prepare`.
 * On success the item flips to `Uploading` and its upload is kicked; the
 * [cleanup] callback runs once the job ends, whatever the outcome.
 */
class PrepareTask(
    private val startEpoch: Int,
    private val item: ChannelOutbox.Item,
    private val app: Context,
    private val open: suspend () -> InputStream,
    private val cleanup: () -> Unit,
) {
    suspend fun run() {
        try {
            val size = withContext(Dispatchers.IO) { PrepareWrite(open, app, item, startEpoch).run() }
            if (startEpoch == ChannelOutbox.epoch && !item.cancelled) {
                item.size = size
                item.prepared = true
                item.phase = ChannelOutbox.Phase.Uploading
                ChannelOutbox.save(app)
                ChannelOutbox.kick(item.channelId)
            } else {
                // A stale or cancelled copy must not leave its file behind.
                ChannelOutbox.io.execute { OutboxMedia.delete(app, item.id) }
            }
        } catch (e: CancellationException) {
            ChannelOutbox.io.execute { OutboxMedia.delete(app, item.id) }
            // Cancellation propagates only when neither the item nor a new epoch caused it.
            // Otherwise the job ends quietly once the file is removed.
            if (!item.cancelled && startEpoch == ChannelOutbox.epoch) throw e
        } catch (big: OutboxMedia.TooBig) {
            if (startEpoch == ChannelOutbox.epoch && !item.cancelled) {
                // This failure is reported only while the epoch is still current and the
                // item has not been cancelled.
                ChannelOutbox.fail(app, item, OutboxMedia.tooBigText(item.kind, big.size), false)
            }
        } catch (e: Exception) {
            Log.w("ChannelOutbox", "prepare ${item.kind}: $e")
            if (startEpoch == ChannelOutbox.epoch && !item.cancelled) {
                ChannelOutbox.fail(app, item, L.t("فایل خوانده نشد", "Could not read the file"), false)
            }
        } finally {
            // A throwing cleanup is swallowed so it cannot replace the job's own outcome.
            runCatching { cleanup() }
        }
    }
}
