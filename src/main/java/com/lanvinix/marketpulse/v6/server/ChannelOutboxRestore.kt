package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.util.Log
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.v6.secure.SecureStore
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Restores the persisted queue on the IO dispatcher. Generation and owner come from the caller, so
 * any reset or account switch during the read can be detected.
 */
internal suspend fun restoreQueue(app: Context, generation: Int, owner: String) {
        val raw = withContext(ChannelOutbox.ioDispatcher) {
            runCatching { SecureStore.get(app, "chan.outbox") }.getOrNull()
        }
        // The epoch moved while the disk read ran, so this result belongs to a discarded queue.
        if (generation != ChannelOutbox.epoch) return
        // The logged-in owner changed while we were reading the disk (logout +
        // login as someone else); importing here would leak the previous
        // account's queue in.
        if (Session.userPhone(app) != owner) return
        if (raw.isNullOrBlank()) return
        // Corrupt JSON is logged and treated as empty. Nothing is then stale or unsent, so the
        // stored copy is not overwritten.
        val all = runCatching { ChannelOutbox.parse(app, JSONObject(raw)) }.getOrElse {
            Log.w("ChannelOutbox", "queue unreadable: $it"); emptyList()
        }
        // Drop what has been stuck for a week (604 800 000 ms) so it is not
        // re-imported on every launch.
        val cutoff = System.currentTimeMillis() - 604_800_000L
        val (recent, stale) = all.partition { it.createdAt >= cutoff }
        if (stale.isNotEmpty()) {
            // A staled image's bytes must go with its row.
            ChannelOutbox.io.execute { stale.forEach { OutboxMedia.delete(app, it.id) } }
            Log.i("ChannelOutbox", "dropped ${stale.size} unsent channel message(s) older than 7 days")
        }
        // A send that started this session owns that id. Never overwrite a live
        // upload with the stale copy from disk.
        val known = ChannelOutbox.items.mapTo(HashSet()) { it.id }
        val unsent = recent.filter { it.id !in known }
        if (unsent.isEmpty()) {
            // Save only when rows were dropped, so the pruned list reaches disk without a needless
            // write.
            if (stale.isNotEmpty()) ChannelOutbox.save(app)
            return
        }
        // Sorting by createdAt places restored older messages ahead of ones queued this session.
        val merged = (ChannelOutbox.items.toList() + unsent).sortedBy { it.createdAt }
        ChannelOutbox.items.clear(); ChannelOutbox.items.addAll(merged)
        ChannelOutbox.save(app)
        // Restored images without a preview get it rebuilt from their stored bytes.
        unsent.forEach { if (it.kind == "image" && it.preview == null) ChannelOutbox.loadPreview(app, it, generation) }
        // Kick each affected channel once, even when several restored messages share it.
        unsent.map { it.channelId }.distinct().forEach { ChannelOutbox.kick(it) }
        Log.i("ChannelOutbox", "restored ${unsent.size} unsent channel message(s)")
    }
