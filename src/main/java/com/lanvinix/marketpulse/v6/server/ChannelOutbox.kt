/*
 * Keeps a queue of outgoing channel messages that appear at once as local items, copies picked or
 * recorded media into per-item outbox files, and runs one coroutine worker per channel that
 * uploads media and posts that channel's items in queue order. Send methods build an Item, add it
 * with added(), and either mark it Posting or pass it to prepare(); prepare, retry and boot call
 * kick(), which starts work(), and work() calls step() until no unfailed item is left. Items,
 * keys, previews, edits and sentTick are Compose snapshot state that the UI reads. The epoch
 * counter, bumped by clear(), makes coroutines from an older session return without touching
 * state. save() writes prepared and failed items to SecureStore on one io thread, and boot()
 * restores them once per logged-in phone number.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.net.NetStatus
import com.lanvinix.marketpulse.v6.secure.SecureStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Outgoing channel messages. Every send shows up at once as a local item; media is first copied
 * into the outbox, then a per-channel worker uploads and posts the items of that channel in order.
 * Failed items stay in place with Retry/Cancel, and the queue is persisted per user in SecureStore.
 */
object ChannelOutbox {
    /**
     * Written as "v" in the saved JSON; parse() returns an empty list for any stored queue whose
     * version differs.
     */
    private const val FORMAT = 1
    /**
     * In boot(), restored items whose createdAt is older than now minus this are dropped, failed
     * ones included.
     */
    private const val KEEP_MS = 604800000L
    /**
     * One key for the whole queue, rewritten on every save; the user check happens by phone number
     * at write time, not through the key.
     */
    private const val K_QUEUE = "chan.outbox"
    /**
     * Upper bound for the wait between Retry outcomes in work().
     */
    private const val MAX_BACKOFF_MS = 30000L
    /**
     * Counts upload errors only: the first and second transient errors return Retry, and on the
     * third uploadTries < 3 is false, so the item fails. Post errors never touch this count.
     */
    private const val MAX_UPLOAD_TRIES = 3
    private const val TAG = "ChannelOutbox"

    /**
     * Main.immediate keeps the state mutations of launched coroutines on the main thread;
     * SupervisorJob stops one failing child from cancelling the rest.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One thread, so file copies, deletes and SecureStore writes run in submission order and a
     * later save always lands after an earlier one.
     */
    internal val io = Executors.newSingleThreadExecutor { Thread(it, "chan-outbox").apply { isDaemon = true } }
    internal val ioDispatcher = io.asCoroutineDispatcher()
    /**
     * One entry per channel; kick() replaces an entry whose job is no longer active.
     */
    private val workers = HashMap<String, Job>() // channelId → live worker
    /**
     * Set by start() and boot(); retry, remove and lightboxUri do nothing without it.
     */
    private var appCtx: Context? = null
    /**
     * Phone number whose persisted queue was already restored; clear() resets it so the next boot
     * restores again.
     */
    private var bootedFor: String? = null
    /**
     * Ensures the reconnect listener in boot() is registered only once.
     */
    private var listening = false

    /** Bumped on clear(); work started under an older value stops touching state. */
    @Volatile internal var epoch = 0

    /** Wakes workers that are waiting out a retry backoff. */
    internal val wake = MutableStateFlow(0)

    /**
     * Called with a message and a success flag: false for failures, true for the scheduled
     * confirmation.
     */
    var toast: ((String, Boolean) -> Unit)? = null

    /** Every in-flight/failed attempt. Render order = send order. */
    val items = mutableStateListOf<Item>()

    /** Server id → dedupe key of one of our own confirmed sends. */
    private val keys = mutableStateMapOf<String, String>()

    /** Just-sent local previews, keyed by the server id they became, with the item's own
     *  dimensions. Bounded: the oldest is evicted past MAX_PREVIEWS. */
    private const val MAX_PREVIEWS = 40
    /**
     * Bitmap with the dimensions of the local item it came from.
     */
    class SentPreview(val bitmap: ImageBitmap, val width: Int?, val height: Int?)
    /**
     * Filled by confirm(); previewOrder records insertion order so the oldest entry can be
     * evicted.
     */
    private val previews = mutableStateMapOf<String, SentPreview>()
    private val previewOrder = ArrayDeque<String>()

    /** Optimistic text edits: server id → the desired state. */
    class Edit(val text: String, val entities: List<TextEntity>)
    /**
     * Entries stay after a successful edit; edit() removes one only when its own request failed.
     */
    val edits = mutableStateMapOf<String, Edit>()

    /** Preview for a server message: a just-sent one, or the local item that still carries [clientId]. */
    fun previewOf(serverId: String, clientId: String? = null): SentPreview? {
        /**
         * A confirmed send's preview wins; otherwise the still-queued item carrying clientId is
         * searched.
         */
        previews[serverId]?.let { return it }
        if (clientId == null || items.isEmpty()) return null
        val item = items.firstOrNull { it.id == clientId } ?: return null
        /**
         * Null until loadPreview() has decoded the outbox file.
         */
        return item.preview?.let { SentPreview(it, item.width, item.height) }
    }

    fun editOf(msgId: String): Edit? = edits[msgId]

    /** Dedupe key for a server message: our own sends map to "m:<clientId>", everything else to
     *  "m:<serverId>". */
    fun keyOf(serverId: String, clientId: String? = null): String =
        keys[serverId]
            ?: if (clientId != null && items.isNotEmpty() && items.any { it.id == clientId }) "m:$clientId"
            else "m:$serverId"

    /** Path prefix of media that still lives in the local outbox. */
    const val LOCAL_PREFIX = "outbox:"

    /** Per-channel counter, bumped whenever an item is added — not by progress changes. */
    val sentTick = mutableStateMapOf<String, Int>()

    /** Items for one chat, in order. */
    fun of(channelId: String) = items.filter { it.channelId == channelId }

    /** Mirrors the server wire message for a queued item. Media not uploaded yet is carried as
     *  "outbox:<itemId>". */
    internal fun messageOf(it: Item, userId: String?): V6Channels.Message {
        // Text carries no media; other kinds use the uploaded media or, before upload, a
        // placeholder built from local fields. For item id "a6-x" the placeholder path is
        // "outbox:a6-x".
        val media = if (it.kind == "text") null else (it.media ?: V6Channels.Media(
            LOCAL_PREFIX + it.id, it.size, it.mime.orEmpty(), it.fileName,
            it.durationSec, it.bars, it.width, it.height,
        )).withTitle(it.title)
        // A scheduled item has no publish time; otherwise shownAt is used, which retry() resets to
        // now.
        val publishedAt = if (it.scheduledAt == null) it.shownAt else null
        // The item id fills both the message id and the last argument, so the bubble keeps the
        // same key that keyOf() produces.
        return V6Channels.Message(
            it.id, null, 0L, false, it.kind, it.text, it.entities, media, false, publishedAt, null,
            it.silent, it.scheduledAt, null, it.replyTo, null, userId, it.id,
        )
    }

    // A blank title leaves the media unchanged.
    private fun V6Channels.Media.withTitle(title: String?): V6Channels.Media =
        if (title.isNullOrBlank()) this else copy(title = title)

    /**
     * "a6-" plus the first 24 hex digits of a random UUID with dashes removed, 27 characters in
     * all.
     */
    internal fun newId() = "a6-" + UUID.randomUUID().toString().replace("-", "").take(24)

    /**
     * The reply snippet keeps at most the first 160 characters of the replied message's text.
     */
    private fun replyRef(m: V6Channels.Message?): V6Channels.ReplyRef? =
        m?.let { V6Channels.ReplyRef(it.id, it.seq, it.kind, it.text.take(160), false) }

    /**
     * Every send passes through here, so sending also restores the current user's persisted queue
     * once.
     */
    private fun start(ctx: Context): Context {
        val app = ctx.applicationContext
        appCtx = app
        boot(app)
        return app
    }

    /**
     * The only place that bumps sentTick, so progress changes never bump it.
     */
    internal fun added(item: Item) { items.add(item); sentTick[item.channelId] = (sentTick[item.channelId] ?: 0) + 1 }

    /** Text send: queued ready to post. */
    fun sendText(
        ctx: Context, channelId: String, text: String, entities: List<TextEntity>,
        replyTo: V6Channels.Message?, silent: Boolean = false, scheduledAt: Long? = null,
    ) {
        val app = start(ctx)
        val item = Item(newId(), channelId, "text", text, entities, replyRef(replyTo),
            silent, scheduledAt, System.currentTimeMillis(),
            null, null, 0L, emptyList(), null, null, null)
        // Text items are prepared from construction, so they skip Preparing and Uploading and go
        // straight to Posting.
        item.phase = Phase.Posting
        // Saving right after adding persists the text before any network work starts.
        added(item); save(app); kick(channelId)
    }

    /** Voice send: the recording is copied into the outbox, then the recorder's file is deleted. */
    fun sendVoice(ctx: Context, channelId: String, file: File, bars: List<Int>, secs: Double,
                  replyTo: V6Channels.Message?) {
        val app = start(ctx)
        // Size is taken from the recorder file here; prepare() later replaces it with the length
        // of the outbox copy.
        val item = Item(newId(), channelId, "voice", "", emptyList(), replyRef(replyTo),
            false, null, System.currentTimeMillis(),
            file.name, "audio/mp4", file.length(), bars, secs, null, null)
        added(item)
        // The cleanup runs only after a successful copy into a live item, so a failed copy leaves
        // the recording in place.
        prepare(app, item, { file.inputStream() }, { runCatching { file.delete() } })
    }

    /** Gallery/file send: returns at once; reading the picked URI happens in the background. */
    fun sendPicked(ctx: Context, channelId: String, kind: String, uri: Uri,
                   caption: String, captionEntities: List<TextEntity>,
                   replyTo: V6Channels.Message?, title: String? = null) {
        val app = start(ctx)
        // Epoch captured before the slow query; if clear() runs meanwhile, no item is added.
        val gen = epoch
        val ref = replyRef(replyTo)
        scope.launch {
            val cr = app.contentResolver
            // Query and type lookup run on the IO dispatcher; any exception from either becomes
            // null and falls back below.
            val (pickedName, pickedMime) = withContext(Dispatchers.IO) {
                val name = runCatching {
                    cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                        if (c.moveToFirst()) c.getString(0) else null
                    }
                }.getOrNull()
                name to runCatching { cr.getType(uri) }.getOrNull()
            }
            if (gen != epoch) return@launch
            // Fallback names when the provider gives none: "photo.jpg", "video.mp4" or "file".
            val name = pickedName ?: when (kind) {
                "image" -> "photo.jpg"; "video" -> "video.mp4"; else -> "file"
            }
            val mime = pickedMime ?: when (kind) {
                "image" -> "image/jpeg"; "video" -> "video/mp4"; else -> "application/octet-stream"
            }
            // Size is 0 until prepare() has copied the bytes.
            val item = Item(newId(), channelId, kind, caption, captionEntities, ref,
                false, null, System.currentTimeMillis(),
                name, mime, 0L, emptyList(), null, null, null, title)
            added(item)
            // A null stream becomes an IOException, which prepare() turns into a non-retryable
            // failure.
            prepare(app, item, {
                withContext(Dispatchers.IO) {
                    cr.openInputStream(uri) ?: throw IOException("openInputStream returned null")
                }
            }, {})
        }
    }

    /** Reads [input] until EOF or until at least [cap] bytes were read. */
    internal fun readCapped(input: InputStream, cap: Long): ByteArray {
        // Chunks are written whole, so the result can exceed cap by up to 64 KiB minus one; with
        // cap 100000 and full reads it stops after two reads at 131072 bytes. Because of do-while,
        // at least one read happens even when cap is 0.
        val out = ByteArrayOutputStream(256 * 1024)
        val buf = ByteArray(64 * 1024)
        var total = 0L
        do {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        } while (total < cap)
        return out.toByteArray()
    }

    /** Copies the item's bytes into the outbox, then hands it to the channel worker. */
    internal fun prepare(app: Context, item: Item, open: suspend () -> InputStream, cleanup: () -> Unit) {
        val gen = epoch
        // While Preparing, prepared stays false, so work() waits on this item and holds back the
        // items behind it in the same channel.
        item.phase = Phase.Preparing
        item.prepJob = scope.launch {
            try {
                val size = withContext(ioDispatcher) {
                    // No outbox file location ends in the catch below as a non-retryable failure.
                    val file = OutboxMedia.fileOf(app, item.id) ?: throw IOException("no outbox file")
                    file.parentFile?.mkdirs()
                    // The copy runs on the single io thread, so concurrent prepares copy one after
                    // another.
                    open().use { input -> file.outputStream().use { input.copyTo(it) } }
                    file.length()
                }
                // Skips all state changes when the item was removed or the session cleared during
                // the copy.
                if (gen != epoch || item.cancelled) return@launch
                item.size = size
                // Setting prepared releases a worker waiting in snapshotFlow; kick() below starts
                // one if none is running.
                item.prepared = true
                item.phase = Phase.Uploading
                // Runs after the copy, so the source is deleted only once the outbox holds the
                // bytes.
                cleanup()
                if (item.kind == "image") loadPreview(app, item, gen)
                // Saved only now, because save() persists items once they are prepared.
                save(app)
                kick(item.channelId)
            } catch (c: CancellationException) {
                // Rethrown so that cancellation through remove() or clear() is not recorded as a
                // failure.
                throw c
            } catch (t: Throwable) {
                // Preparation failures are not retryable, so retry() ignores them and only Cancel
                // remains.
                if (gen == epoch && !item.cancelled) fail(app, item, t.message ?: t.toString(), false)
            }
        }
    }

    fun retry(item: Item) {
        val app = appCtx ?: return
        // Only failed, retryable, still-present items restart.
        if (!item.failed || !item.retryable || item.cancelled) return
        item.error = null
        // Gives the item a fresh set of MAX_UPLOAD_TRIES upload attempts.
        item.uploadTries = 0
        item.shownAt = System.currentTimeMillis()
        // Leaving Failed makes failed false, so work() picks the item up again; an item already
        // uploaded goes straight to posting.
        item.phase = if (item.kind != "text" && item.media == null) Phase.Uploading else Phase.Posting
        save(app)
        // kick() starts a worker if none is running; bumping wake cuts short the backoff of one
        // that is.
        kick(item.channelId)
        wake.value++
    }

    fun remove(item: Item) {
        // Marked cancelled first so in-flight upload, post and preview code sees it before the
        // item leaves the list.
        item.cancelled = true
        item.prepJob?.cancel()
        disconnect(item.conn)
        items.remove(item)
        // Without a context the outbox file is not deleted and the queue is not saved.
        val app = appCtx ?: return
        io.execute {
            OutboxMedia.delete(app, item.id)
            ImageCache.drop(app, localImagePath(item.id))
        }
        save(app)
        // Wakes a backing-off worker so it rescans without this item.
        wake.value++
    }

    fun edit(ctx: Context, channelId: String, msgId: String, text: String, entities: List<TextEntity>) {
        val app = start(ctx)
        val edit = Edit(text, entities)
        // Shown before the request returns, so the UI displays the new text right away.
        edits[msgId] = edit
        val gen = epoch
        scope.launch {
            val result = V6Channels.edit(app, channelId, msgId, text, entities)
            if (gen != epoch) return@launch
            // Identity check: a failing older request does not roll back a newer edit of the same
            // message.
            if (result is Api.Result.Err && edits[msgId] === edit) {
                edits.remove(msgId)
                toast?.invoke(NetStatus.friendly(result.message), false)
            }
        }
    }

    /**
     * ImageCache key for an item's local image bytes; confirm() and remove() drop it with the
     * item.
     */
    internal fun localImagePath(id: String): String = "/outbox/$id.img"

    /** A content URI for showing the item's image full screen, from the cache or the outbox file. */
    suspend fun lightboxUri(item: Item): String? {
        val app = appCtx ?: return null
        // Only an uploaded image has a server path to look up in the cache.
        val path = item.media?.takeIf { item.kind == "image" }?.path
        if (path != null) {
            ImageCache.uriOf(app, path)?.let { return it.toString() }
        }
        // Otherwise reads the whole outbox file and caches it under the local path; returns null
        // when the file is gone.
        val bytes = withContext(Dispatchers.IO) {
            OutboxMedia.fileOf(app, item.id)?.takeIf { it.isFile }
                ?.let { f -> f.inputStream().use { readCapped(it, f.length()) } }
        } ?: return null
        return ImageCache.put(app, localImagePath(item.id), bytes)?.toString()
    }

    internal fun kick(channelId: String) {
        // At most one live worker per channel keeps that channel's sends in order.
        if (workers[channelId]?.isActive == true) return
        val gen = epoch
        workers[channelId] = scope.launch { work(channelId, gen) }
    }

    /** Sends the channel's items one at a time, backing off on transient errors. */
    internal suspend fun work(channelId: String, e: Int) {
        // Consecutive Retry outcomes; any other outcome sets it back to 0.
        var fails = 0
        while (e == epoch) {
            // Failed items stay in the list but are skipped, so later items still go out; the
            // worker ends when none is left.
            val item = items.firstOrNull { it.channelId == channelId && !it.failed && !it.cancelled } ?: return
            if (!item.prepared) {
                // Waits until the head item is prepared, failed or gone from items, then rescans
                // from the head, so order is kept.
                snapshotFlow { item.prepared || item.failed || !items.contains(item) || e != epoch }.first { it }
                continue
            }
            when (step(item, e)) {
                Outcome.Retry -> {
                    // step() may already have failed or cancelled the item; only a live one shows
                    // Waiting.
                    if (item.phase != Phase.Failed && !item.cancelled) item.phase = Phase.Waiting
                    // 1000 ms shifted by the failure count capped at 5: 1 s, 2 s, 4 s, 8 s, 16 s,
                    // then 32 s clipped to 30 s.
                    val backoff = minOf(MAX_BACKOFF_MS, 1000L shl fails.coerceIn(0, 5))
                    fails++
                    val seen = wake.value
                    // A change to wake from retry, remove, reconnect or clear ends the wait early.
                    withTimeoutOrNull(backoff) { wake.first { it != seen } }
                }
                else -> fails = 0
            }
        }
    }

    private suspend fun step(item: Item, e: Int): Outcome {
        // Without a context nothing can be sent yet, so the worker backs off.
        val app = appCtx ?: return Outcome.Retry
        // Upload is needed only while media is null; after an earlier upload succeeded, a retry
        // posts directly.
        if (item.kind != "text" && item.media == null) {
            val file = OutboxMedia.fileOf(app, item.id)?.takeIf { it.isFile }
            if (file == null) {
                // A missing outbox file cannot be repaired, so the failure is not retryable.
                fail(app, item, L.t("\u0641\u0627\u06cc\u0644 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u062f\u06cc\u06af\u0631 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0646\u06cc\u0633\u062a",
                    "This message's file is no longer on the phone"), false)
                return Outcome.Failed
            }
            item.phase = Phase.Uploading
            // Progress is reset so each attempt starts from zero.
            item.progress = 0f
            item.sentBytes = 0L
            val result = try {
                OutboxMedia.upload(app, item, file)
            } catch (c: CancellationException) {
                // Cancellation caused by remove() or clear() becomes Gone; any other cancellation
                // propagates to the worker.
                if (!item.cancelled && e == epoch) throw c
                return Outcome.Gone
            }
            if (e != epoch || item.cancelled) return Outcome.Gone
            when (result) {
                is Api.Result.Ok -> {
                    val data = result.data
                    // Server media merged with local data: files keep the local name, duration and
                    // bars prefer local values, and local width and height are used only for video
                    // when the server gives none.
                    item.media = data.copy(
                        name = if (item.kind == "file") item.fileName else data.name,
                        durationSec = item.durationSec ?: data.durationSec,
                        bars = item.bars.ifEmpty { data.bars },
                        width = data.width ?: item.width.takeIf { item.kind == "video" },
                        height = data.height ?: item.height.takeIf { item.kind == "video" },
                    )
                    // Media is saved right away, so a restart or retry posts without uploading
                    // again.
                    item.uploadTries = 0
                    item.progress = 1f
                    save(app)
                    // Caching the local bytes under the server path lets the sent image show
                    // without downloading it.
                    if (item.kind == "image") {
                        val path = data.path
                        // Seed the image cache under the server path with the local bytes.
                        scope.launch {
                            val bytes = withContext(ioDispatcher) {
                                OutboxMedia.fileOf(app, item.id)?.takeIf { it.isFile }
                                    ?.let { f -> f.inputStream().use { readCapped(it, f.length()) } }
                            } ?: return@launch
                            if (e == epoch) ImageCache.put(app, path, bytes)
                        }
                    }
                }
                is Api.Result.Err -> {
                    item.uploadTries++
                    if (transient(result.status) && item.uploadTries < MAX_UPLOAD_TRIES) return Outcome.Retry
                    // Default retryable, so the user can retry and get a fresh count of attempts.
                    fail(app, item, NetStatus.friendly(result.message))
                    return Outcome.Failed
                }
            }
        }
        item.phase = Phase.Posting
        // The item id goes along with the post, the same value messageOf() uses as the client id.
        val result = V6Channels.post(
            app, item.channelId, item.kind, item.text, item.entities,
            item.media?.withTitle(item.title), item.silent, item.scheduledAt, item.id, item.replyTo?.id,
        )
        if (e != epoch) return Outcome.Gone
        // A post already sent for a removed item is deleted again unless the server reports it as
        // deleted.
        if (item.cancelled) {
            // Cancelled while the post was on the wire: take the posted message back down.
            if (result is Api.Result.Ok && !result.data.deleted) {
                val id = result.data.id
                scope.launch { V6Channels.delete(app, item.channelId, id) }
            }
            return Outcome.Gone
        }
        // Transient post errors retry with backoff without limit; other errors fail the item as
        // retryable.
        return when (result) {
            is Api.Result.Ok -> {
                confirm(app, item, result.data)
                Outcome.Done
            }
            is Api.Result.Err -> {
                if (transient(result.status)) {
                    Outcome.Retry
                } else {
                    fail(app, item, NetStatus.friendly(result.message))
                    Outcome.Failed
                }
            }
        }
    }

    private fun confirm(app: Context, item: Item, msg: V6Channels.Message) {
        // A send the server reports as deleted is dropped without keys, previews or a store entry.
        if (msg.deleted) {
            items.remove(item)
            io.execute { OutboxMedia.delete(app, item.id) }
            save(app)
            return
        }
        // Maps the server id to "m:<clientId>", so keyOf() returns the same key after the local
        // item is replaced and the list item stays put.
        keys[msg.id] = "m:" + item.id
        item.preview?.let { bitmap ->
            previews[msg.id] = SentPreview(bitmap, item.width, item.height)
            previewOrder.addLast(msg.id)
            // Adding the 41st preview evicts the oldest one.
            while (previewOrder.size > MAX_PREVIEWS) previews.remove(previewOrder.removeFirst())
        }
        // Stored before the local item is removed, so the message is present in the channel store
        // when the queued bubble goes away.
        ChannelStore.upsertLocal(item.channelId, msg)
        items.remove(item)
        io.execute {
            OutboxMedia.delete(app, item.id)
            ImageCache.drop(app, localImagePath(item.id))
        }
        save(app)
        // Only a message that is scheduled and not yet published shows the confirmation.
        if (msg.publishedAt == null && msg.scheduledAt != null) {
            toast?.invoke(L.t("\u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc \u0634\u062f", "Scheduled"), true)
        }
    }

    /**
     * Failures are retryable unless a caller passes false; the item stays in items with its error.
     */
    internal fun fail(app: Context, item: Item, message: String, retryable: Boolean = true) {
        item.phase = Phase.Failed
        item.error = message
        item.retryable = retryable
        save(app)
        toast?.invoke(message, false)
    }

    /** Disconnects off the calling thread, since disconnect() may block. */
    private fun disconnect(c: HttpURLConnection?) {
        if (c == null) return
        // A daemon thread, so disconnect never blocks the main thread.
        Thread { runCatching { c.disconnect() } }.apply { isDaemon = true }.start()
    }

    /** Restores the persisted queue once per logged-in user. */
    fun boot(ctx: Context) {
        val app = ctx.applicationContext
        appCtx = app
        if (!listening) {
            listening = true
            // Every reconnect wakes all workers waiting out a backoff.
            NetStatus.onReconnect { wake.value++ }
        }
        if (!Session.isLoggedIn(app)) return
        val phone = Session.userPhone(app) ?: return
        // Restores only once per phone number; clear() resets bootedFor.
        if (bootedFor == phone) return
        bootedFor = phone
        val gen = epoch
        scope.launch {
            val restored = withContext(ioDispatcher) {
                // Any read or parse error yields an empty list instead of an exception.
                runCatching { SecureStore.get(app, K_QUEUE)?.let { parse(app, JSONObject(it)) } }.getOrNull().orEmpty()
            }
            // Abandons the restore if clear() ran or a different user booted meanwhile.
            if (gen != epoch || bootedFor != phone) return@launch
            val cutoff = System.currentTimeMillis() - KEEP_MS
            // Skips expired items and ids already in the list from sends made in this session.
            restored.filter { r -> r.createdAt >= cutoff && items.none { it.id == r.id } }.forEach { item ->
                added(item)
                if (item.prepared && item.kind == "image") loadPreview(app, item, gen)
            }
            // Starts a worker for every channel with items, including ones added earlier in this
            // session.
            items.map { it.channelId }.distinct().forEach { kick(it) }
        }
    }

    internal fun loadPreview(app: Context, item: Item, e: Int) {
        scope.launch {
            val bitmap = withContext(ioDispatcher) {
                // Decodes the full file; if decoding yields null, no preview is set.
                OutboxMedia.fileOf(app, item.id)?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
            } ?: return@launch
            if (e != epoch || item.cancelled) return@launch
            item.preview = bitmap.asImageBitmap()
            // Dimensions are filled only when unknown, so values that are already set stay.
            if (item.width == null) item.width = bitmap.width
            if (item.height == null) item.height = bitmap.height
        }
    }

    /** Drops everything, e.g. on logout; running work of the old session becomes inert. */
    fun clear() {
        // Bumped first, so coroutines that resume during or after the clear see a stale epoch and
        // stop.
        epoch++
        bootedFor = null
        for (item in items) {
            // Each item is marked cancelled before its job and connection are stopped, matching
            // remove().
            item.cancelled = true
            item.prepJob?.cancel()
            disconnect(item.conn)
        }
        // Workers are cancelled and forgotten, so the next kick() starts fresh ones.
        for (job in workers.values) job.cancel()
        workers.clear()
        items.clear()
        keys.clear()
        previews.clear()
        previewOrder.clear()
        edits.clear()
        sentTick.clear()
        // Wakes anything still waiting on wake.
        wake.value++
    }

    /** Persists prepared and failed items for the current user on the io thread. */
    internal fun save(ctx: Context) {
        val app = ctx.applicationContext
        if (!Session.isLoggedIn(app)) return
        val phone = Session.userPhone(app) ?: return
        val gen = epoch
        // Items still preparing are not saved; text items are always prepared and so are always
        // included.
        val list = items.filter { it.prepared || it.failed }.map { toJson(it) }
        // An empty queue deletes the key instead of storing an empty list.
        val json = if (list.isEmpty()) null
        else JSONObject().put("v", FORMAT).put("items", JSONArray(list)).toString()
        io.execute {
            // Rechecked on the io thread: a save queued before clear() or a user switch is
            // dropped.
            if (gen != epoch) return@execute
            if (!Session.isLoggedIn(app) || Session.userPhone(app) != phone) return@execute
            runCatching {
                if (json == null) SecureStore.remove(app, K_QUEUE) else SecureStore.put(app, K_QUEUE, json)
            }.onFailure { Log.w(TAG, "save: $it") }
        }
    }

    /**
     * Non-finite durations are omitted because org.json rejects NaN and infinite numbers.
     */
    private fun toJson(it: Item): JSONObject = JSONObject()
        .put("id", it.id).put("ch", it.channelId).put("kind", it.kind).put("text", it.text)
        .put("ents", Rich.toJson(it.entities))
        .putOpt("reply", it.replyTo?.let { r ->
            JSONObject().put("id", r.id).putOpt("seq", r.seq).put("kind", r.kind).put("text", r.text)
        })
        .put("silent", it.silent).putOpt("sched", it.scheduledAt).put("at", it.createdAt)
        .putOpt("name", it.fileName).putOpt("mime", it.mime).put("size", it.size)
        .put("bars", JSONArray(it.bars))
        .putOpt("dur", it.durationSec?.takeIf { d -> d.isFinite() })
        .putOpt("w", it.width).putOpt("h", it.height)
        .putOpt("media", it.media?.let { m ->
            JSONObject().put("path", m.path).put("size", m.size).put("mime", m.mime).putOpt("name", m.name)
                .putOpt("durationSec", m.durationSec?.takeIf { d -> d.isFinite() })
                .put("bars", JSONArray(m.bars)).putOpt("width", m.width).putOpt("height", m.height)
        })
        .put("failed", it.failed).putOpt("err", it.error).put("retry", it.retryable).putOpt("title", it.title)

    internal fun parse(app: Context, root: JSONObject): List<Item> {
        // A missing or different version yields no items.
        if (root.optInt("v") != FORMAT) return emptyList()
        val array = root.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Item>(array.length())
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            // Each entry is parsed on its own; a malformed one is logged and skipped without
            // losing the rest.
            runCatching {
                val id = o.getString("id")
                val kind = o.optString("kind", "text")
                val text = o.optString("text")
                val barsArray = o.optJSONArray("bars")
                val reply = o.optJSONObject("reply")
                val channelId = o.getString("ch")
                val entities = Rich.parse(text, o.optJSONArray("ents"))
                // A reply without an id is dropped.
                val replyTo = reply?.let { r ->
                    V6Channels.ReplyRef(
                        r.optString("id"), if (r.has("seq")) r.optLong("seq") else null,
                        r.optString("kind"), r.optString("text"), false,
                    ).takeIf { ref -> !ref.id.isBlank() }
                }
                val bars = buildList {
                    // Missing bars give an empty list.
                    for (j in 0 until (barsArray?.length() ?: 0)) add(barsArray!!.optInt(j))
                }
                val item = Item(
                    id, channelId, kind, text, entities, replyTo,
                    o.optBoolean("silent"),
                    if (o.has("sched")) o.optLong("sched") else null,
                    o.optLong("at", System.currentTimeMillis()),
                    o.optString("name").takeIf { s -> !s.isBlank() && o.has("name") },
                    o.optString("mime").takeIf { s -> !s.isBlank() && o.has("mime") },
                    o.optLong("size"),
                    bars,
                    if (o.has("dur")) o.optDouble("dur") else null,
                    if (o.has("w")) o.optInt("w") else null,
                    if (o.has("h")) o.optInt("h") else null,
                    o.optString("title").takeIf { s -> !s.isBlank() && o.has("title") && !o.isNull("title") },
                )
                item.media = V6Channels.mediaFromJson(o.optJSONObject("media"))
                // Prepared when text, already uploaded, or the outbox file still exists.
                item.prepared = kind == "text" || item.media != null || OutboxMedia.exists(app, id)
                when {
                    o.optBoolean("failed") -> {
                        item.phase = Phase.Failed
                        item.error = o.optString("err").takeIf { s -> !s.isBlank() && o.has("err") }
                        // A failed item can be retried only if it is still prepared.
                        item.retryable = o.optBoolean("retry", true) && item.prepared
                    }
                    // Media whose outbox file is gone fails with a non-retryable localized error.
                    !item.prepared -> {
                        item.phase = Phase.Failed
                        item.error = L.t("\u0641\u0627\u06cc\u0644 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u062f\u06cc\u06af\u0631 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0646\u06cc\u0633\u062a",
                            "This message's file is no longer on the phone")
                        item.retryable = false
                    }
                    else -> item.phase = if (kind != "text" && item.media == null) Phase.Uploading else Phase.Posting
                }
                out.add(item)
            }.onFailure { Log.w(TAG, "skip unreadable queued message: $it") }
        }
        return out
    }

    /** Network-level failures (status 0), timeouts and gateway errors are worth retrying. */
    private fun transient(status: Int) = status == 0 || status == 408 || status in 502..504

    // UI-visible fields are snapshot state so the bubbles and the worker's snapshotFlow see changes.
    class Item(
        val id: String,
        val channelId: String,
        val kind: String,
        val text: String,
        val entities: List<TextEntity>,
        val replyTo: V6Channels.ReplyRef?,
        val silent: Boolean,
        val scheduledAt: Long?,
        val createdAt: Long,
        fileName: String?,
        mime: String?,
        size: Long,
        val bars: List<Int>,
        durationSec: Double?,
        width: Int?,
        height: Int?,
        val title: String? = null,
    ) {
        /**
         * Changed only inside this module.
         */
        var fileName = fileName
            internal set
        var mime = mime
            internal set
        /**
         * Starts as Preparing; text sends set Posting right after construction.
         */
        var phase by mutableStateOf(Phase.Preparing)
            internal set
        var progress by mutableFloatStateOf(0f)
            internal set
        var sentBytes by mutableLongStateOf(0L)
            internal set
        /**
         * Snapshot state, since prepare() sets the final size after the copy.
         */
        var size by mutableLongStateOf(size)
            internal set
        var durationSec by mutableStateOf(durationSec)
            internal set
        var width by mutableStateOf(width)
            internal set
        var height by mutableStateOf(height)
            internal set
        /** Local display time; reset on retry. */
        var shownAt by mutableLongStateOf(createdAt)
            internal set

        var error by mutableStateOf<String?>(null)
            internal set
        var retryable by mutableStateOf(true)
            internal set
        /** Local bubble thumbnail. */
        var preview by mutableStateOf<ImageBitmap?>(null)
            internal set
        /** True once the bytes are in the outbox (always for text). */
        internal var prepared by mutableStateOf(kind == "text")
        /** The uploaded media, once the server has it. */
        internal var media: V6Channels.Media? = null
        /**
         * The copy job, so remove() and clear() can cancel it.
         */
        internal var prepJob: Job? = null
        /**
         * Reset to 0 by retry() and after a successful upload.
         */
        internal var uploadTries = 0

        /**
         * Volatile because the io thread reads it.
         */
        @Volatile internal var cancelled = false
        /** The live connection while an upload is on the wire. */
        @Volatile internal var conn: HttpURLConnection? = null
        /**
         * Derived from phase, so setting Phase.Failed is the only way to fail an item.
         */
        val failed get() = phase == Phase.Failed
        /**
         * True until the server media is attached or the item fails.
         */
        val uploading get() = kind != "text" && media == null && phase != Phase.Failed
    }

    /**
     * Preparing, then Uploading for media, then Posting; Waiting during a backoff; Failed until
     * retry or remove.
     */
    enum class Phase { Preparing, Uploading, Posting, Waiting, Failed }
    /**
     * Done and Failed reset the worker's backoff count, Retry grows it, and Gone means the item
     * was removed or the session cleared.
     */
    private enum class Outcome { Done, Retry, Failed, Gone }

}
