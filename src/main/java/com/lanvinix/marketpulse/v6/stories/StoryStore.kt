package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.v6.L
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun storyUploadDir(context: Context): File = File(context.cacheDir, "story_upload").apply { mkdirs() }

/**
 * The UUID's 32 hex digits without dashes are cut to 24, giving "s6-" plus 24 characters.
 */
internal fun newStoryClientId(): String = "s6-" + UUID.randomUUID().toString().replace("-", "").take(24)

/**
 * The client story store: the story feed, a per-user local "seen" set that is
 * flushed to the server in batches, and uploads that are prepared on device
 * before they are posted. Text stories need no upload.
 */
object StoryStore {

    private const val PREFS = "v6_stories"

    private var userId: String? = null
    private var appCtx: Context? = null

    var groups by mutableStateOf<List<StoryGroup>>(emptyList())
        private set
    var canPostTo by mutableStateOf<List<StoryTarget>>(emptyList())
        private set
    var limits by mutableStateOf(StoryLimits())
        private set
    var loaded by mutableStateOf(false)
        private set
    var brand by mutableStateOf(StoryBrand())
        private set

    /** Bumped on every refresh so time-derived lists recompute. */
    var tick by mutableIntStateOf(0)
        private set

    /** Story id to the time it was seen on this device. */
    private val seenLocal = mutableStateMapOf<String, Long>()

    /** Seen story ids not yet reported to the server. */
    private val pendingSeen = LinkedHashSet<String>()

    fun now(): Long = System.currentTimeMillis() + skewMs

    /** Server clock minus device clock, so expiry is judged on server time. */
    private var skewMs = 0L

    /** Unexpired stories of one chat. */
    fun group(chatId: String): StoryGroup? {
        // Reading tick records a Compose snapshot read, so callers recompute whenever refresh()
        // bumps it, even though expiry itself depends on the clock rather than on state.
        @Suppress("UNUSED_VARIABLE")
        val t = tick
        val g = groups.firstOrNull { it.chat == chatId } ?: return null
        val n = now()
        val alive = g.stories.filter { it.expiresAt > n }
        if (alive.isEmpty()) return null
        // When nothing has expired, the same instance is returned instead of a copy.
        return if (alive.size == g.stories.size) g else g.copy(stories = alive)
    }

    fun isSeen(s: Story): Boolean = s.seen || seenLocal.containsKey(s.id)

    fun hasStories(chatId: String): Boolean = group(chatId) != null

    /** Whether every unexpired story of the chat has been seen (true when there are none). */
    fun allSeen(chatId: String): Boolean {
        val g = group(chatId) ?: return true
        if (g.stories.isEmpty()) return true
        return g.stories.all { isSeen(it) }
    }

    /** The overlay sequence: brand chats first, then groups with unseen stories,
     *  then fully-read ones; the last two bands newest first. */
    fun ordered(): List<StoryGroup> {
        @Suppress("UNUSED_VARIABLE")
        val t = tick
        val withStories = groups.mapNotNull { group(it.chat) }
        val own = withStories.filter { isBrandChat(it.chat) }
        val rest = withStories.filterNot { isBrandChat(it.chat) }
        // "Any unseen" and "all seen" are complements, so each remaining group lands in exactly
        // one band.
        val unseen = rest.filter { g -> g.stories.any { !isSeen(it) } }
        val read = rest.filter { g -> g.stories.all { isSeen(it) } }
        // maxOf throws on an empty list; here every group came through group(), which never
        // returns one without stories.
        val latest = compareByDescending<StoryGroup> { it.stories.maxOf { s -> s.createdAt } }
        return own + unseen.sortedWith(latest) + read.sortedWith(latest)
    }

    /** Can the user publish a story to this chat? */
    fun canPost(chatId: String): Boolean = canPostTo.any { it.chat == chatId }

    private var listJob: Job? = null
    private var flushJob: Job? = null
    private var epoch = 0                      // bumps on clear(); stale jobs bail out
    private var lastListAt = 0L
    private var unavailableUntil = 0L          // set after a 404; refreshes are skipped until then

    /**
     * Three days, 259,200,000 ms; older seen entries are dropped on load and on save.
     */
    private const val SEEN_KEEP_MS = 3L * 24 * 60 * 60 * 1000

    fun refresh(context: Context, scope: CoroutineScope, force: Boolean = false, fresh: Boolean = false) {
        appCtx = context.applicationContext
        tick++
        val nowMs = SystemClock.elapsedRealtime()
        // Back-off and coalescing use elapsedRealtime, so changes to the wall clock do not shorten
        // or extend them.
        if (!force && nowMs < unavailableUntil) return
        // Coalesce: unless forced, skip when the last request started under a
        // minute ago; a request already in flight is joined, never doubled.
        if (!force && lastListAt != 0L && nowMs - lastListAt < 60_000) return
        // Even a forced refresh does not start a second request while one is still active.
        if (listJob?.isActive == true) return
        // The epoch is captured before launch; if clear() runs meanwhile, the result is dropped.
        val e = epoch
        listJob = scope.launch {
            lastListAt = SystemClock.elapsedRealtime()
            when (val r = StoryApi.feed(context, fresh)) {
                is Api.Result.Ok -> if (e == epoch) apply(context, r.data)
                is Api.Result.Err -> if (e == epoch && r.status == 404) {
                    // Back off for ten minutes after a 404.
                    unavailableUntil = SystemClock.elapsedRealtime() + 10 * 60_000
                }
            }
            // Flush views that were marked while the request was in flight.
            if (e == epoch && pendingSeen.isNotEmpty()) scheduleFlush(context, scope)
        }
    }

    internal fun apply(context: Context, f: StoryFeed) {
        // now() adds this offset to the device clock; a server time of 1,000,000 against a device
        // time of 999,000 gives a skew of 1,000 ms.
        skewMs = f.serverTime - System.currentTimeMillis()
        val uid = f.userId
        // The seen set is stored per user, so it is reloaded only when the feed reports a
        // different user.
        if (uid != null && uid != userId) {
            userId = uid
            loadSeen(context)
        }
        groups = f.groups
        canPostTo = f.canPostTo
        limits = f.limits
        brand = f.brand ?: StoryBrand()
        loaded = true
        unavailableUntil = 0L
    }

    /** Mark a story seen locally right away, batch the server call. */
    fun markSeen(context: Context, scope: CoroutineScope, s: Story) {
        if (isSeen(s)) return
        // Device time, not skewed time, because the pruning cutoff is also based on device time.
        seenLocal[s.id] = System.currentTimeMillis()
        saveSeen(context)
        synchronized(pendingSeen) { pendingSeen.add(s.id) }
        scheduleFlush(context, scope)
    }

    /** Push the buffered views to the server now. */
    fun flushNow(context: Context, scope: CoroutineScope) {
        if (synchronized(pendingSeen) { pendingSeen.isEmpty() }) return
        // The delayed flush is replaced by an immediate one.
        flushJob?.cancel()
        flushJob = scope.launch { flush(context) }
    }

    private fun scheduleFlush(context: Context, scope: CoroutineScope) {
        // Marks made while a flush is scheduled or running join it, so views within about 1.5 s
        // share one request.
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            delay(1500)
            flush(context)
        }
    }

    private suspend fun flush(context: Context) {
        val e = epoch
        // At most 100 ids go per request. Only those are removed, and only after success in the
        // same epoch; ids added during the call stay pending.
        val batch = synchronized(pendingSeen) { pendingSeen.take(100) }
        if (batch.isEmpty()) return
        when (StoryApi.seen(context, batch)) {
            is Api.Result.Ok -> if (e == epoch) {
                synchronized(pendingSeen) { pendingSeen.removeAll(batch.toSet()) }
                // Ids added during the call or beyond this batch go in a follow-up request.
                flush(context)
            }
            // Keep the ids for a later flush.
            is Api.Result.Err -> Unit
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun loadSeen(context: Context) {
        val uid = userId ?: return
        seenLocal.clear()
        val raw = prefs(context).getString("seen_$uid", null) ?: return
        // Unreadable JSON leaves the set empty, since it was already cleared above.
        runCatching {
            val obj = JSONObject(raw)
            val cutoff = System.currentTimeMillis() - SEEN_KEEP_MS
            obj.keys().forEach { k -> obj.optLong(k).takeIf { it > cutoff }?.let { seenLocal[k] = it } }
        }
    }

    internal fun saveSeen(context: Context) {
        val uid = userId ?: return
        val cutoff = System.currentTimeMillis() - SEEN_KEEP_MS
        val obj = JSONObject()
        for ((k, v) in seenLocal) if (v > cutoff) obj.put(k, v)
        prefs(context).edit().putString("seen_$uid", obj.toString()).apply()
    }

    /** Fold a story into the local list, replacing one with the same id. */
    fun addLocal(s: Story) {
        val existing = groups.firstOrNull { it.chat == s.chat }
        groups = when {
            // New stories are kept in ascending createdAt order, and the title is taken from the
            // postable targets.
            existing == null -> groups + StoryGroup(
                s.chat,
                canPostTo.firstOrNull { it.chat == s.chat }?.title,
                true,
                listOf(s),
            )
            else -> groups.map { g ->
                if (g.chat != s.chat) g else g.copy(stories = (g.stories.filterNot { it.id == s.id } + s).sortedBy { it.createdAt })
            }
        }
    }

    /** Drop a story locally. */
    fun removeLocal(storyId: String) {
        groups = groups.mapNotNull { g ->
            val kept = g.stories.filterNot { it.id == storyId }
            when {
                // A group whose last story is removed is dropped entirely.
                kept.isEmpty() -> null
                kept.size != g.stories.size -> g.copy(stories = kept)
                else -> g
            }
        }
    }

    /**
     * Account is leaving: abort every job feeding the store and wipe what it
     * holds, in memory and on disk. Bumping [epoch] lets a concurrent job
     * detect it was superseded and bail before touching state again.
     */
    fun clear() {
        epoch++
        listJob?.cancel()
        listJob = null
        flushJob?.cancel()
        flushJob = null
        // Cancel every upload and delete its files.
        uploads.forEach { discard(it) }
        uploads.clear()
        StoryCache.forget()
        groups = emptyList()
        canPostTo = emptyList()
        brand = StoryBrand()
        loaded = false
        seenLocal.clear()
        synchronized(pendingSeen) { pendingSeen.clear() }
        userId = null
        lastListAt = 0L
        unavailableUntil = 0L
        // clear() has no context parameter, so disk state is wiped only if refresh() or
        // restoreCached() has saved one.
        appCtx?.let { ctx ->
            StoryCache.clear(ctx)
            runCatching { prefs(ctx).edit().clear().apply() }
        }
        StoryMemory.clear()
        RingSheen.clear()
    }

    /** Instant render from the disk cache before a refresh lands. */
    fun restoreCached(context: Context, f: StoryFeed) {
        // Once any feed has been applied, cached data never overwrites it.
        if (loaded) return
        appCtx = context.applicationContext
        // A cached feed's server time is stale, so the current clock offset is kept.
        val skew = skewMs
        apply(context, f)
        skewMs = skew
    }

    /** The user id of the feed last applied, if any. */
    fun cachedUserId(): String? = userId

    // ── Publishing ──────────────────────────────────────────────────────────

    val uploads = mutableStateListOf<StoryUpload>()

    // Uploads run on a process-wide scope so they outlive the screen that started them.
    private val uploadScope = MainScope()

    /** Only one upload prepares its media at a time. */
    private val prepLock = Mutex()

    fun send(
        context: Context,
        chat: String,
        kind: String,
        source: Uri?,
        draft: StoryDraft,
        onMessage: (String, Boolean) -> Unit,
    ): StoryUpload {
        val up = StoryUpload(
            localId = UUID.randomUUID().toString(),
            chat = chat,
            kind = kind,
            source = source,
            draft = draft,
            onMessage = onMessage,
        )
        uploads.add(up)
        run(context.applicationContext, up)
        return up
    }

    fun retry(context: Context, up: StoryUpload) {
        // Retry is allowed only for an upload that is idle, not dismissed and still listed.
        if (up.job?.isActive == true || up.dismissed || !uploads.contains(up)) return
        run(context.applicationContext, up)
    }

    /** Remove an upload and delete the intermediate files it leaves behind. */
    fun dismiss(up: StoryUpload) {
        discard(up)
        uploads.remove(up)
    }

    private fun discard(up: StoryUpload) {
        up.dismissed = true
        up.job?.cancel()
        // Delete on the IO dispatcher.
        val files = listOfNotNull(up.prepared?.file, up.workFile)
        // Deletion runs on the IO dispatcher, after the job has been cancelled.
        if (files.isNotEmpty()) uploadScope.launch(Dispatchers.IO) { files.forEach { runCatching { it.delete() } } }
    }

    private fun run(context: Context, up: StoryUpload) {
        val e = epoch
        up.error = null
        // Runs on the main scope, so upload state is written on the main thread.
        up.job = uploadScope.launch {
            try {
                // An earlier prepared file is reused only while it still exists on disk, so a
                // retry skips preparation.
                fun currentOrNull(): StoryPrep.Prepared? =
                    up.prepared?.takeIf { it.file.exists() }

                // A non-null media means the file was already uploaded; a retry after a failed
                // create goes straight to create.
                if (up.kind != "text" && up.media == null) {
                    val prepared = currentOrNull() ?: run {
                        up.phase = StoryUpload.Phase.Preparing
                        up.progress = 0f
                        val src = up.source ?: throw StoryPrep.PrepFail(
                            L.t("فایلی انتخاب نشده", "No file was picked"))
                        val work = withContext(Dispatchers.IO) {
                            // The local id makes the work file name unique, for example
                            // video_<uuid>.mp4.
                            File(storyUploadDir(context), "${up.kind}_${up.localId}." + if (up.kind == "video") "mp4" else "jpg")
                        }
                        up.workFile = work
                        // Progress bands are 0 to 0.30 for preparing, 0.30 to 0.95 for uploading,
                        // then 0.97 and 1. Sending 50 of 100 bytes gives 0.30 + 0.5 × 0.65 =
                        // 0.625.
                        prepLock.withLock {
                            if (up.kind == "video") {
                                StoryPrep.prepareVideo(context, src, limits, work) { p -> up.progress = p * 0.30f }
                            } else {
                                StoryPrep.preparePhoto(context, src, limits, work)
                            }
                        }.also { if (e != epoch) return@launch; up.prepared = it }
                    }
                    up.phase = StoryUpload.Phase.Uploading
                    when (val u = StoryApi.upload(context, up.chat, up.kind, prepared.file, prepared.mime) { sent, total ->
                        if (total > 0) up.progress = 0.30f + (sent.toFloat() / total) * 0.65f
                    }) {
                        is Api.Result.Ok -> {
                            // Prefer the prepared file's dimensions, the server's duration.
                            val w = prepared.width ?: u.data.width
                            val h = prepared.height ?: u.data.height
                            val dur = u.data.durationSec ?: prepared.durationSec
                            up.media = u.data.copy(durationSec = dur, width = w, height = h)
                        }
                        is Api.Result.Err -> throw StoryPrep.PrepFail(u.message)
                    }
                }
                if (e != epoch) return@launch
                up.phase = StoryUpload.Phase.Creating
                up.progress = 0.97f
                when (val r = StoryApi.create(context, up.draft, up.media)) {
                    is Api.Result.Ok -> if (e == epoch) {
                        addLocal(r.data)
                        // Own stories count as seen right away.
                        seenLocal[r.data.id] = System.currentTimeMillis()
                        saveSeen(context)
                        up.phase = StoryUpload.Phase.Done
                        up.progress = 1f
                        up.onMessage(L.t("استوری منتشر شد", "Story posted"), true)
                        // Hand the prepared file to the media cache; without media, delete it.
                        val media = up.media
                        up.prepared?.let { p ->
                            if (media != null) StoryCache.adopt(context, p.file, media.path) else runCatching { p.file.delete() }
                        }
                        // Done stays visible for 1.2 s before the upload leaves the list.
                        delay(1200)
                        uploads.remove(up)
                    }
                    is Api.Result.Err -> throw StoryPrep.PrepFail(r.message)
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // A cancellation that is not from clear(), a dismissal or a
                // finished post is reported as a failure; the working files
                // stay for a retry.
                if (e == epoch && !up.dismissed && up.phase != StoryUpload.Phase.Done) {
                    fail(up, L.t(
                        "ارسال استوری نیمه\u200cکاره ماند", "Posting the story was interrupted"))
                }
                // Rethrown so the coroutine still finishes as cancelled.
                throw ce
            } catch (t: StoryPrep.PrepFail) {
                if (e == epoch) fail(up, t.message ?: L.t("ارسال استوری ممکن نشد", "Could not post the story"))
            } catch (t: Throwable) {
                if (e == epoch) fail(up, L.t("ارسال استوری ممکن نشد", "Could not post the story"))
            }
        }
    }

    private fun fail(up: StoryUpload, message: String) {
        up.phase = StoryUpload.Phase.Failed
        up.error = message
        up.onMessage(message, false)
    }
}
