package com.lanvinix.marketpulse.v6.cache

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.snapshotFlow
import coil.imageLoader
import coil.request.ImageRequest
import com.lanvinix.marketpulse.MainActivity
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Feed
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.net.VideoLists
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.ChannelProfileStore
import com.lanvinix.marketpulse.v6.secure.SecureBox
import com.lanvinix.marketpulse.v6.secure.SecureStore
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.stories.StoryFeed
import com.lanvinix.marketpulse.v6.stories.StoryStore
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Persists the v6 Channels section (channel list, per-channel messages, stories, feed, videos,
 * tutorials and system profiles) in [SecureStore], so a cold open can show cached data before
 * the network answers.
 *
 *  - Per-channel message blobs, each capped at [MAX_MESSAGES] sequenced messages.
 *  - The first frame is held until the core restore is applied, bounded by [HOLD_MAX_MS].
 *  - Everything is owner-keyed; [onAccountCleared] wipes memory and, when logged out, the store.
 */
object ChanCache {
    private const val TAG = "ChanCache"
    /** How many sequenced messages a channel blob keeps. */
    const val MAX_MESSAGES = 1000
    private const val SAVE_DELAY_MS = 1_200L
    /** Cap on the first-frame hold. */
    private const val HOLD_MAX_MS = 900L

    /**
     * A single thread runs all reads, writes, migration and clearing in the order they were
     * submitted.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "chancache").apply { isDaemon = true } }
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Separate from [io] so the avatar warm in [warmAvatars] never queues behind writes. */
    private val warmScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())

    private var app: Context? = null
    private var vmRef: WeakReference<AppViewModel>? = null
    private var vmData: VmData? = null
    private var started = false

    /** Bumped by [onAccountCleared]; async work re-checks its snapshot against this. */
    @Volatile private var epoch = 0

    /**
     * Bumped by every restoring [start] and by [onAccountCleared]. [applyCore] applies only the
     * run it was queued for.
     */
    @Volatile internal var run = 0

    /** [run] whose restore was applied last. */
    internal var appliedRun = 0

    @Volatile private var pendingCore: Pending? = null

    /** False while a restore is in flight. */
    @Volatile var ready: Boolean = true
        private set
    internal var coreDone = CompletableDeferred<Unit>().also { it.complete(Unit) }
    internal var restDone = CompletableDeferred<Unit>().also { it.complete(Unit) }
    private val restIds = HashSet<String>()

    /** Channels with a persisted blob — the eviction index for [onList]. */
    private val cachedIds = LinkedHashSet<String>()
    /**
     * Channel id to the highest seq queued for a read.
     */
    private val pendingReads = HashMap<String, Long>()

    /** Feed signature set, keyed by the account it was loaded for. */
    private var sigs: Set<String>? = null
    private var sigsLoaded = false
    private var sigsOwner: String? = null
    private val sigLock = Any()

    // What needs saving: D_LIST, D_STORIES or D_MSG + channel id.
    private val dirty = LinkedHashSet<String>()
    private var saveJob: Job? = null
    internal var lastChanFp: Map<String, ChanFp> = emptyMap()

    // ————— lifecycle —————

    fun start(activity: Activity) {
        val ctx = activity.applicationContext
        app = ctx
        if (!started) {
            started = true
            activity.application.registerActivityLifecycleCallbacks(ActivityWatch)
            observeStores()
        }
        // When a live VM still exists, as after the activity is recreated, no new restore runs.
        if (vmRef?.get() != null) return

        val owner = Session.userPhone(ctx)
        // ready is set so no first-frame hold engages when there is nothing to restore.
        if (!Session.isLoggedIn(ctx) || owner == null) { ready = true; return }

        run++
        val myRun = run
        val myEpoch = epoch
        ready = false
        // The previous deferred is completed so anyone still waiting on an older run is released.
        // This run then gets a fresh, incomplete one.
        CompletableDeferred<Unit>().let { coreDone.complete(Unit); coreDone = it }
        holdFirstFrame(activity, myRun)
        // Read and decode on the io thread; the result is applied on the main thread.
        io.execute {
            val t0 = SystemClock.uptimeMillis()
            val core = runCatching { readCore(ctx, owner) }
                .onFailure { Log.w(TAG, "preload failed", it) }.getOrNull()
            // A failed read still posts a Pending with a null core, so ready becomes true and
            // coreDone completes.
            pendingCore = Pending(ctx, myRun, myEpoch, owner, core, SystemClock.uptimeMillis() - t0)
            handler.post { takeAndApply() }
        }
    }

    /** Applies the pending core restore, if any. Runs on the main thread. */
    internal fun takeAndApply() {
        // Both the posted callback and attach() call this. Taking the value under the lock means
        // only one of them applies it; the other sees null and returns.
        val p = synchronized(this) { pendingCore.also { pendingCore = null } } ?: return
        applyCore(p.ctx, p.run, p.epoch, p.owner, p.core, p.ms)
    }

    /** Holds drawing until the restore of [myRun] is applied, at most [HOLD_MAX_MS]. */
    private fun holdFirstFrame(activity: Activity, myRun: Int) {
        val view = activity.findViewById<View>(android.R.id.content) ?: return
        val watchFrom = SystemClock.uptimeMillis()
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning false cancels this draw. The hold applies only while this run's
                // restore is pending; once a newer run starts, the listener removes itself.
                if (!ready && run == myRun) {
                    // After 900 ms the frame is drawn anyway, even with no data.
                    if (SystemClock.uptimeMillis() - watchFrom < HOLD_MAX_MS) return false
                    Log.w(TAG, "hold released at ${HOLD_MAX_MS}ms without first data frame")
                }
                view.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
    }

    /** Reads and decodes the cached state of [owner]. Runs on [io]. */
    private fun readCore(ctx: Context, owner: String): Core {
        val t0 = SystemClock.uptimeMillis()
        // Every read below needs the store key.
        SecureBox.ensure(ctx)
        val t1 = SystemClock.uptimeMillis()
        migratePlain(ctx)
        loadSigs(ctx, owner)
        val raw = SecureStore.get(ctx, K_LIST)
        val list = raw?.let { runCatching { parseList(JSONObject(it)) }.getOrNull() }
        val vm = readVm(ctx)
        val storiesRaw = SecureStore.get(ctx, K_STORIES)
        val stories = storiesRaw?.let { runCatching { ChanCodec.readStoryFeed(JSONObject(it)) }.getOrNull() }
        val tutorials = SecureStore.get(ctx, K_TUTORIALS)
        val sysProf = SecureStore.get(ctx, K_SYSPROF)?.let {
            runCatching { JSONObject(it).takeIf { j -> j.optInt("v") == 1 }
                ?.let { j -> j.getString("p") to j.optLong("at") } }.getOrNull()
        }

        // Most recent first; channels past CORE_MSG_CHARS are loaded after the first frame.
        val order = list?.channels
            ?.filter { !it.locked && !it.archived && it.id in list.cached }
            ?.sortedByDescending { it.lastMessageAt ?: it.createdAt }
            ?.map { it.id } ?: emptyList()

        val core = ArrayList<MsgRec>()
        val rest = ArrayList<String>()
        var chars = 0
        var msgs = 0
        for (id in order) {
            // The budget is checked before each read, so the core can exceed it by one blob. For
            // example, 1,499,000 chars plus a 40,000-char blob gives 1,539,000. Every id after
            // that goes to rest unread.
            if (chars >= CORE_MSG_CHARS) { rest += id; continue }
            // A channel without a stored blob is skipped, not deferred.
            val r = SecureStore.get(ctx, K_MSG + id) ?: continue
            chars += r.length
            parseMsg(id, r)?.let { core += it; msgs += it.list.size }
        }

        val t2 = SystemClock.uptimeMillis()
        // This runs on io before the result is posted, so it can add up to AVATAR_BUDGET_MS (250
        // ms) to the first-frame hold.
        warmAvatars(ctx, list, sysProf)
        val t3 = SystemClock.uptimeMillis()

        val stats = buildString {
            append("channels=${list?.channels?.size ?: 0} (list ${raw?.length ?: 0} chars)")
            append(", messages=$msgs in ${core.size} ch ($chars chars, ${rest.size} later)")
            append(", feed=" + (vm?.feed?.let { "${it.items.size} items + ${it.voices.size} voices" } ?: if (vm?.locked == true) "locked" else "none"))
            append(", videos=" + (vm?.videos?.let { it.vip.size + it.daily.size } ?: 0))
            append(", stories=" + (stories?.groups?.sumOf { it.stories.size } ?: 0))
            append(", key ${t1 - t0}ms, read+parse ${t2 - t1}ms, avatars ${t3 - t2}ms")
        }
        return Core(list, core, rest, vm, stories, tutorials, sysProf, stats)
    }

    /** Inserts the preloaded rows into the stores. Runs on the main thread. */
    private fun applyCore(ctx: Context, myRun: Int, ownerEpoch: Int, owner: String, core: Core?, ms: Long) {
        // This restore belongs to a superseded run or to an account that was cleared, so it is
        // dropped. Whoever bumped run or epoch has already set ready.
        if (myRun != run || ownerEpoch != epoch) return
        // The owner is checked again on the main thread. A null core skips the inserts but still
        // falls through to release the hold and the waiters.
        if (core != null && Session.isLoggedIn(ctx) && Session.userPhone(ctx) == owner) {
            core.list?.let {
                ChannelStore.restoreList(it.channels, it.canCreate, it.userId)
                cachedIds.clear()
                cachedIds.addAll(it.cached)
                // Keep the higher seq of memory and disk.
                for ((id, seq) in it.pending) {
                    if (seq > (pendingReads[id] ?: 0L)) pendingReads[id] = seq
                }
            }
            for (m in core.msgs) {
                val ch = ChannelStore.channel(m.id)
                if (ch == null || ch.locked) continue
                if (ChannelStore.restoreMessages(m.id, m.list, m.pins, m.older, m.rev, m.gap, m.deleted)) {
                    // The fingerprint is recorded right after the restore so the message collector
                    // sees the restored lists as unchanged. Without it, every restored channel
                    // would be rewritten to the blob it was just read from.
                    lastChanFp = lastChanFp + (m.id to fpOf(m.id))
                }
            }
            core.stories?.let { StoryStore.restoreCached(ctx, it) }
            tutorialsRaw = core.tutorials
            sysProfRaw = core.sysProf
            vmData = core.vm
            // If no VM is attached yet, vmData stays set and attach() applies it later.
            vmRef?.get()?.let { applyVm(it) }
            if (core.rest.isNotEmpty()) loadRest(ctx, myRun, ownerEpoch, owner, core.rest)
            Log.i(TAG, "restored in ${ms}ms: ${core.stats}")
        }
        appliedRun = myRun
        ready = true
        coreDone.complete(Unit)
        ChannelProfileStore.ensureSys(ctx)
    }

    /** Restores the channels that did not fit into the core read, after the first frame. */
    private fun loadRest(ctx: Context, myRun: Int, ownerEpoch: Int, owner: String, ids: List<String>) {
        restIds.clear(); restIds.addAll(ids)
        val done = CompletableDeferred<Unit>(); restDone.complete(Unit); restDone = done
        io.execute {
            for (id in ids) {
                if (myRun != run || ownerEpoch != epoch) break
                val r = SecureStore.get(ctx, K_MSG + id) ?: continue
                val m = parseMsg(id, r) ?: continue
                handler.post {
                    // By the time this posts, the run or account may have changed, or dropChannel
                    // may have removed the id from restIds. In any of those cases the blob is
                    // discarded.
                    if (myRun != run || ownerEpoch != epoch || id !in restIds || Session.userPhone(ctx) != owner) return@post
                    val ch = ChannelStore.channel(id)
                    if (ch == null || ch.locked) return@post
                    if (ChannelStore.restoreMessages(id, m.list, m.pins, m.older, m.rev, m.gap, m.deleted)) {
                        lastChanFp = lastChanFp + (id to fpOf(id))
                    }
                }
            }
            // restIds is cleared only if no newer run replaced it. done always completes so
            // awaitMessages is released.
            handler.post { if (myRun == run) restIds.clear(); done.complete(Unit) }
        }
    }

    /** Waits for the core restore, then for [id]'s blob if it is still being loaded. */
    suspend fun awaitMessages(id: String) {
        // Each wait gives up silently after its timeout (1.8 s and 2 s), and the caller proceeds
        // with whatever is in the store.
        if (!ready) withTimeoutOrNull(1800) { coreDone.await() }
        if (id in restIds) { withTimeoutOrNull(2000) { restDone.await() } }
    }

    // ————— vm attach —————

    /** Fills the VM from the cache. */
    fun attach(vm: AppViewModel) {
        vmRef = WeakReference(vm)
        takeAndApply()
        // Only data restored by the current run is applied.
        if (appliedRun == run) applyVm(vm)
    }

    private fun applyVm(vm: AppViewModel) {
        val d = vmData ?: return
        // vmData is consumed once, so a second attach does not re-apply it.
        vmData = null
        // Cached feed rows are handed to Api only when the VM has no feed of its own and no
        // subscription is required.
        if (d.feed != null && d.feedRoot != null && vm.feed == null && !vm.needsSubscription) {
            Api.restoreV5Rows(d.feedRoot)
        }
        vm.restoreFromCache(d.feed, d.locked, d.error, d.videos)
    }

    private fun readVm(ctx: Context): VmData? {
        val feedJ = SecureStore.get(ctx, K_FEED)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { it.optInt("v") == 1 }
        val videosJ = SecureStore.get(ctx, K_VIDEOS)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { it.optInt("v") == 1 }
        if (feedJ == null && videosJ == null) return null

        val locked = feedJ?.optBoolean("locked") == true
        val feedJson = if (!locked) feedJ?.optJSONObject("feed") else null
        val feed = feedJson?.let { runCatching { Feed.parse(it) }.getOrNull() }
        // A stored JSON null reads back as the text "null" through optString, so it is treated as
        // absent.
        val error = feedJ?.optString("error")?.takeIf { it.isNotBlank() && it != "null" }
        val videos = videosJ?.optJSONObject("r")?.let { runCatching { VideoLists.parse(it) }.getOrNull() }
        // feedRoot is kept only when it parsed into a Feed.
        return VmData(feed, if (feed != null) feedJson else null, locked, error, videos)
    }

    // ————— feed tree —————

    private var feedState: String? = null

    /** Persists the feed body handed off by [Api]. */
    fun saveFeed(ctx: Context) {
        val body = Api.takeFeedJson() ?: return
        feedState = "feed"
        write(ctx, K_FEED) { JSONObject().put("v", 1).put("locked", false).put("feed", body).toString() }
    }

    /** Persists a locked feed with its optional [message]. */
    fun saveLocked(ctx: Context, message: String?) {
        // Discard any pending feed body.
        Api.takeFeedJson()
        // Skip if the same state was already saved.
        val state = "locked:" + (message ?: "")
        // Repeated locked saves with the same message are skipped. saveFeed resets feedState, so a
        // later lock writes again.
        if (feedState == state) return
        feedState = state
        write(ctx, K_FEED) { JSONObject().put("v", 1).put("locked", true).putOpt("error", message).toString() }
    }

    /** Persists the videos body handed off by [Api]. */
    fun saveVideos(ctx: Context) {
        val body = Api.takeVideosJson() ?: return
        write(ctx, K_VIDEOS) { JSONObject().put("v", 1).put("r", body).toString() }
    }

    /** Feed signature set of the current account, loaded on first use. */
    fun feedSigs(ctx: Context): Set<String>? {
        val a = ctx.applicationContext
        val owner = Session.userPhone(a)
        synchronized(sigLock) {
            // A set loaded for a different owner, or for no owner, is reloaded.
            if (sigsLoaded && sigsOwner == owner) return sigs
        }
        loadSigs(a, owner)
        return synchronized(sigLock) { sigs }
    }

    fun saveFeedSigs(ctx: Context, set: Set<String>) {
        // Memory first and owner-keyed; the store write runs on io.
        val a = ctx.applicationContext
        val owner = Session.userPhone(a)
        synchronized(sigLock) { sigs = set; sigsOwner = owner; sigsLoaded = true }
        write(a, K_SIGS) { JSONObject().put("v", 1).put("s", JSONArray(set.toList())).toString() }
    }

    /** Loads the set from the store, falling back to the pre-migration SharedPreferences set. */
    private fun loadSigs(a: Context, owner: String?) {
        // With no owner, the store is not read and the plain SharedPreferences set is used.
        val set = (if (owner != null) SecureStore.get(a, K_SIGS) else null)?.let {
            runCatching {
                val arr = JSONObject(it).getJSONArray("s")
                buildSet { for (i in 0 until arr.length()) add(arr.getString(i)) }
            }.getOrNull()
        } ?: runCatching {
            a.getSharedPreferences("nabze_session", Context.MODE_PRIVATE)
                .getStringSet(KEY_SIGS_PLAIN, null)?.toSet()
        }.getOrNull()
        synchronized(sigLock) {
            // The load ran outside the lock. If saveFeedSigs stored a set for this owner
            // meanwhile, that newer set is kept.
            if (!sigsLoaded || sigsOwner != owner) { sigs = set; sigsOwner = owner; sigsLoaded = true }
        }
    }

    // ————— tutorials + system profiles (were SharedPreferences) —————

    private var tutorialsRaw: String? = null
    private var sysProfRaw: Pair<String, Long>? = null

    /** The cached raw tutorials body. */
    fun tutorials(): String? = tutorialsRaw

    fun saveTutorials(ctx: Context, raw: String) {
        tutorialsRaw = raw
        write(ctx, K_TUTORIALS) { raw }
    }

    fun sysProfiles(): Pair<String, Long>? = sysProfRaw

    fun saveSysProfiles(ctx: Context, json: String, at: Long) {
        sysProfRaw = json to at
        write(ctx, K_SYSPROF) { JSONObject().put("v", 1).put("p", json).put("at", at).toString() }
    }

    /** Store-backed small-blob write on the same owned queue. */
    fun saveSmall(ctx: Context, key: String, text: String) {
        write(ctx, key) { text }
    }

    /**
     * Store-backed small-blob read. [owns] is checked on the io thread and again before
     * delivering, so a value of another account is never delivered.
     */
    fun readSmall(ctx: Context, key: String, onResult: (String?) -> Unit) {
        val a = ctx.applicationContext
        val owner = Session.userPhone(a)
        // When logged out, onResult runs synchronously with null.
        if (owner == null || !Session.isLoggedIn(a)) { onResult(null); return }
        val ownerEpoch = epoch
        io.execute {
            val raw = if (owns(a, ownerEpoch, owner)) {
                runCatching { SecureStore.get(a, key) }.getOrNull()
            } else null
            // If the account changed while reading, onResult is never called.
            handler.post { if (owns(a, ownerEpoch, owner)) onResult(raw) }
        }
    }

    // ————— list sync —————

    /**
     * Evicts cached blobs of channels that are locked, not viewable or no longer listed, and
     * re-sends or drops the queued reads.
     */
    fun onList(context: Context, scope: CoroutineScope, list: List<V6Channels.Channel>) {
        val live = list.filter { !it.locked && it.canView }.mapTo(HashSet()) { it.id }
        // Every id that may own a blob: indexed, in memory, or still waiting in the deferred
        // restore.
        val known = HashSet(cachedIds).also { it.addAll(ChannelStore.messages.keys); it.addAll(restIds) }
        for (id in known) if (id !in live) dropChannel(id)

        for ((id, seq) in pendingReads.toList()) {
            val ch = list.find { it.id == id }
            // A read is resent only while the listed channel is unlocked and its lastReadSeq is
            // behind the queued seq. Otherwise the entry is dropped because it is delivered or no
            // longer applicable.
            if (ch != null && !ch.locked && (ch.lastReadSeq ?: 0L) < seq) {
                ChannelStore.markRead(context, scope, id, seq)
            } else {
                pendingReads.remove(id); markDirty(D_LIST)
            }
        }
    }

    fun dropChannel(id: String) {
        restIds.remove(id)
        val had = id in ChannelStore.messages || id in cachedIds
        // had only affects the log. The blob is marked for removal either way.
        if (had) Log.i(TAG, "drop channel cache ${id}")
        ChannelStore.forgetMessages(id)
        markDirty(D_MSG + id)
    }

    /** Queues a read to be persisted and re-sent by [onList]. */
    fun readPending(id: String, seq: Long) {
        // Never lower a queued seq.
        if (seq <= (pendingReads[id] ?: 0L)) return
        pendingReads[id] = seq
        markDirty(D_LIST)
    }

    fun readDelivered(id: String, seq: Long) {
        // Clear only if it hasn't advanced past this seq.
        if ((pendingReads[id] ?: return) <= seq) { pendingReads.remove(id); markDirty(D_LIST) }
    }

    // ————— debounced persistence —————

    internal class ChanFp(
        val list: List<V6Channels.Message>?, val pins: List<V6Channels.Message>?,
        val older: Boolean?, val deleted: Set<String>?,
    )

    internal data class ListFp(
        val channels: List<V6Channels.Channel>, val canCreate: Boolean, val userId: String?,
    )

    /** Change detector for a channel's persisted state. */
    internal fun fpOf(id: String) = ChanFp(
        ChannelStore.messages[id], ChannelStore.pinned[id], ChannelStore.hasOlder[id], ChannelStore.deletedIds[id],
    )

    private fun observeStores() {
        // Channel list changes.
        main.launch {
            // drop(1) skips the initial emission so starting the observer does not mark the list
            // dirty.
            snapshotFlow { ListFp(ChannelStore.channels, ChannelStore.canCreate, ChannelStore.myUserId) }
                .drop(1).collect { markDirty(D_LIST) }
        }
        // Per-channel message lists.
        main.launch {
            // There is no drop here. On the first emission, channels with no recorded fingerprint
            // are marked dirty.
            snapshotFlow { ChannelStore.messages }.collect { msgs ->
                var any = false
                for ((id, list) in msgs) {
                    val fp = lastChanFp[id]
                    // The fingerprint compares lists, pins and tombstones by reference, so a
                    // change made inside the same list instance is not detected. Only a new
                    // instance, or a changed hasOlder value, marks the channel dirty.
                    if (fp?.list === list && fp.pins === ChannelStore.pinned[id]
                        && fp.older == ChannelStore.hasOlder[id] && fp.deleted === ChannelStore.deletedIds[id]) continue
                    lastChanFp = lastChanFp + (id to fpOf(id))
                    markDirty(D_MSG + id); any = true
                }
                // Channels that left the map still have a blob to remove.
                val gone = lastChanFp.keys - msgs.keys
                if (gone.isNotEmpty()) { lastChanFp = lastChanFp - gone; gone.forEach { markDirty(D_MSG + it) }; any = true }
                if (any) markDirty(D_LIST)
            }
        }
        // Stories.
        main.launch {
            snapshotFlow { StoryStore.groups }.drop(1).collect { markDirty(D_STORIES) }
        }
    }

    internal fun markDirty(token: String) {
        dirty += token
        // One pending flush covers every token added before it runs.
        if (saveJob?.isActive == true) return
        // Later tokens do not restart the timer. During a long burst of changes, a flush runs
        // every 1.2 s.
        saveJob = main.launch { delay(SAVE_DELAY_MS); flushNow() }
    }

    /** Writes whatever is dirty right now. Called after the debounce and when the main activity stops. */
    fun flushNow() {
        // Cancelling the pending job means an early call from onActivityStopped is not followed by
        // a second flush.
        saveJob?.cancel(); saveJob = null
        if (dirty.isEmpty()) return
        val a = app ?: return
        val owner = Session.userPhone(a)
        // When logged out, the dirty tokens are discarded rather than kept for a later account.
        if (owner == null || !Session.isLoggedIn(a)) { dirty.clear(); return }
        // Nothing is saved before the restore is applied; retry later and keep the dirty set.
        if (!ready) { saveJob = main.launch { delay(SAVE_DELAY_MS); flushNow() }; return }

        val tokens = dirty.toList(); dirty.clear()
        var listDirty = D_LIST in tokens
        // State is captured here on the main thread; only serialization and writes run on io.
        val work = ArrayList<Pair<String, (() -> String)?>>()

        for (tok in tokens) {
            if (!tok.startsWith(D_MSG)) continue
            val id = tok.removePrefix(D_MSG)
            val msgs = ChannelStore.messages[id]
            val ch = ChannelStore.channel(id)
            // An empty, unknown or locked channel gets a null entry, which deletes its blob and
            // removes it from the index.
            if (msgs.isNullOrEmpty() || ch == null || ch.locked) {
                if (cachedIds.remove(id)) listDirty = true
                work += (K_MSG + id) to null
                continue
            }
            if (cachedIds.add(id)) listDirty = true
            val pins = ChannelStore.pinned[id]
            val older = ChannelStore.hasOlder[id] == true
            val rev = ChannelStore.lastRevOf(id)
            val gap = ChannelStore.gapOf(id)
            val dead = ChannelStore.deletedIds[id]
            // Values are captured here on main. The lambda only serializes them on io.
            work += (K_MSG + id) to { msgRecord(msgs, pins, older, rev, gap, dead) }
        }
        // The list record goes after the message blobs.
        if (listDirty) {
            val chans = ChannelStore.channels; val canCreate = ChannelStore.canCreate
            val userId = ChannelStore.myUserId
            val cached = cachedIds.toList(); val pend = HashMap(pendingReads)
            work += K_LIST to { listRecord(chans, canCreate, userId, cached, pend) }
        }
        // "stories" is the literal value of D_STORIES.
        if ("stories" in tokens) {
            val groups = StoryStore.groups; val caps = StoryStore.canPostTo
            val limits = StoryStore.limits; val brand = StoryStore.brand
            val userId = StoryStore.cachedUserId()
            // The offset in ms between StoryStore's clock and the device wall clock, stored with
            // the feed.
            val hint = StoryStore.now() - System.currentTimeMillis()
            work += K_STORIES to { ChanCodec.storyFeed(userId, hint, groups, caps, limits, brand).toString() }
        }
        val ownerEpoch = epoch
        io.execute {
            // Skip if the account changed since the capture.
            if (!owns(a, ownerEpoch, owner)) return@execute
            for ((key, fn) in work) {
                // A null body means the key is removed.
                if (fn == null) { SecureStore.remove(a, key); continue }
                // A failed serialization is logged and the remaining keys are still written.
                runCatching { fn() }
                    .onSuccess { SecureStore.put(a, key, it) }
                    .onFailure { Log.w(TAG, "save $key", it) }
            }
        }
    }

    // ————— (de)serialization —————

    private fun listRecord(
        chs: List<V6Channels.Channel>, canCreate: Boolean, userId: String?,
        cached: List<String>, pend: Map<String, Long>,
    ): String = JSONObject().put("v", 1).put("canCreate", canCreate).putOpt("userId", userId)
        .put("channels", JSONArray().also { a -> chs.forEach { a.put(ChanCodec.channel(it)) } })
        .put("cached", JSONArray(cached))
        .put("pendingReads", JSONObject().also { o -> pend.forEach { (k, v) -> o.put(k, v) } })
        .toString()

    private class ListRec(
        val channels: List<V6Channels.Channel>, val canCreate: Boolean, val userId: String?,
        val cached: List<String>, val pending: Map<String, Long>,
    )

    private fun parseList(o: JSONObject): ListRec? {
        if (o.optInt("v") != 1) return null
        val chs = o.optJSONArray("channels") ?: JSONArray()
        return ListRec(
            channels = (0 until chs.length()).mapNotNull { i ->
                chs.optJSONObject(i)?.let { runCatching { V6Channels.channelFromJson(it) }.getOrNull() }
            }.filter { it.id.isNotBlank() },
            canCreate = o.optBoolean("canCreate"),
            userId = o.optString("userId").takeIf { it.isNotBlank() && it != "null" },
            cached = o.optJSONArray("cached")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter(String::isNotBlank) } ?: emptyList(),
            pending = o.optJSONObject("pendingReads")?.let { ro ->
                HashMap<String, Long>().also { m -> ro.keys().forEach { k -> ro.optLong(k).takeIf { it > 0 }?.let { m[k] = it } } }
            } ?: HashMap(),
        )
    }

    // Keeps the newest MAX_MESSAGES sequenced messages plus all unsequenced ones.
    private fun msgRecord(
        msgs: List<V6Channels.Message>, pins: List<V6Channels.Message>?, hasOlder: Boolean,
        rev: Long?, gap: Long?, deleted: Set<String>?,
    ): String {
        val seqd = msgs.filter { it.seq != null }
        // For example, 1,200 sequenced messages keep the last 1,000 in list order, and truncated
        // sets hasOlder to true.
        val keep = if (seqd.size > MAX_MESSAGES) seqd.takeLast(MAX_MESSAGES) else seqd
        // Truncated messages count as older ones.
        val truncated = keep.size < seqd.size
        val o = JSONObject().put("v", 1)
            .put("messages", ChanCodec.messages(keep + msgs.filter { it.seq == null }))
            .put("hasOlder", hasOlder || truncated)
        pins?.let { o.put("pinned", ChanCodec.messages(it)) }
        // Only when known — an omitted key reads back as null.
        rev?.let { o.put("lastRev", it) }
        gap?.let { o.put("gapAfter", it) }
        // Keeps the last 500 ids in the set's iteration order.
        if (!deleted.isNullOrEmpty()) o.put("deleted", JSONArray(deleted.toList().takeLast(MAX_DELETED)))
        return o.toString()
    }

    // Cap on persisted tombstones per channel.
    private const val MAX_DELETED = 500

    private class MsgRec(
        val id: String, val list: List<V6Channels.Message>, val pins: List<V6Channels.Message>?,
        val older: Boolean, val rev: Long?, val gap: Long?, val deleted: Set<String>,
    )

    private fun parseMsg(id: String, raw: String): MsgRec? {
        /**
         * A blob that is malformed or not version 1 yields null, and that channel is not restored.
         */
        val o = runCatching { JSONObject(raw) }.getOrNull()?.takeIf { it.optInt("v") == 1 } ?: return null
        return runCatching {
            MsgRec(
                id,
                ChanCodec.readMessages(o.optJSONArray("messages")),
                if (o.has("pinned") && !o.isNull("pinned")) ChanCodec.readMessages(o.optJSONArray("pinned")) else null,
                o.optBoolean("hasOlder"),
                if (o.has("lastRev")) o.optLong("lastRev") else null,
                if (o.has("gapAfter")) o.optLong("gapAfter") else null,
                o.optJSONArray("deleted")?.let { a -> (0 until a.length()).map { a.optString(it) }.filterTo(HashSet()) { it.isNotBlank() } } ?: emptySet(),
            )
        }.getOrNull()
    }

    // ————— first-frame avatars —————

    /** Row avatar size the warm decodes for. */
    private const val ROW_AVATAR_DP = 54f
    /** How long [readCore] waits for the avatar warm. */
    private const val AVATAR_BUDGET_MS = 250L

    private fun warmAvatars(ctx: Context, list: ListRec?, sysProf: Pair<String, Long>?) {
        val paths = LinkedHashSet<String>()
        // First photo of each system profile, if it is a channel upload.
        sysProf?.let { (json, _) ->
            runCatching {
                val o = JSONObject(json)
                o.keys().forEach { k ->
                    o.optJSONObject(k)?.optJSONArray("photos")?.optJSONObject(0)?.optString("path")
                        ?.takeIf { it.startsWith("/uploads/channels/") }?.let { paths += it }
                }
            }
        }
        list?.channels?.forEach { if (!it.archived) it.avatarPath?.let { p -> paths += p } }
        if (paths.isEmpty()) return

        // For example, density 2.625 × 54 dp = 141.75, which rounds to 142 px.
        val px = (ctx.resources.displayMetrics.density * ROW_AVATAR_DP).roundToInt()
        // Returns as soon as every warm finished, at most after the budget.
        val done = CountDownLatch(paths.size)
        paths.forEach { p ->
            warmScope.launch {
                try {
                    ctx.imageLoader.execute(ImageRequest.Builder(ctx).data(p).size(px).build())
                } finally {
                    done.countDown()
                }
            }
        }
        // This blocks the io thread for at most 250 ms. Warms that are still running continue on
        // warmScope after the wait returns.
        done.await(AVATAR_BUDGET_MS, TimeUnit.MILLISECONDS)
    }

    // ————— migration off the old SharedPreferences trees —————

    /**
     * Idempotent moves into the store (the keys no longer exist on later opens):
     *  1. feed signatures  nabze_session/feed_snapshot
     *  2. tutorials cache  nabze_ui/v6_tutorials_cache
     *  3. system profiles  v6_chat_profiles/sys
     * The plain copy is removed only once the store holds a value.
     */
    private fun migratePlain(ctx: Context) {
        runCatching {
            val sp = ctx.getSharedPreferences("nabze_session", Context.MODE_PRIVATE)
            if (sp.contains(KEY_SIGS_PLAIN)) {
                val live = sp.getStringSet(KEY_SIGS_PLAIN, null)?.toSet() ?: emptySet()
                if (SecureStore.get(ctx, K_SIGS) == null) {
                    val put = SecureStore.put(ctx, K_SIGS, JSONObject().put("v", 1).put("s", JSONArray(live.toList())).toString())
                    // commit() is synchronous, which is acceptable because this runs on io.
                    if (put) sp.edit().remove(KEY_SIGS_PLAIN).commit()
                } else {
                    // The store already holds a value; finish the clean-up.
                    sp.edit().remove(KEY_SIGS_PLAIN).commit()
                }
            }
        }
        runCatching {
            val ui = ctx.getSharedPreferences("nabze_ui", Context.MODE_PRIVATE)
            val cached = ui.getString("v6_tutorials_cache", null)
            // The plain copy is removed only if the store already has a value or the put
            // succeeded; the || skips the put when a value exists.
            if (cached != null && (SecureStore.get(ctx, K_TUTORIALS) != null || SecureStore.put(ctx, K_TUTORIALS, cached))) {
                ui.edit().remove("v6_tutorials_cache").commit()
            }
        }
        runCatching {
            val cp = ctx.getSharedPreferences("v6_chat_profiles", Context.MODE_PRIVATE)
            cp.getString("sys", null)?.let { json ->
                val at = cp.getLong("sys_at", 0)
                if (SecureStore.get(ctx, K_SYSPROF) == null) {
                    val put = SecureStore.put(ctx, K_SYSPROF, JSONObject().put("v", 1).put("p", json).put("at", at).toString())
                    if (put) cp.edit().clear().commit()
                } else cp.edit().clear().commit()
            }
        }
    }

    // ————————————————————————————————————————
    // Logout / account switch
    // ————————————————————————————————————————

    fun onAccountCleared(ctx: Context) {
        val a = ctx.applicationContext
        // Bumping epoch fails every owns() check for work captured before this point.
        epoch++
        // Invalidate any in-flight restore before the stores are cleared.
        run++
        appliedRun = run
        ready = true
        pendingCore = null
        // Releases anyone blocked in awaitMessages.
        coreDone.complete(Unit); restDone.complete(Unit)
        restIds.clear()
        vmRef = null; vmData = null
        saveJob?.cancel(); saveJob = null; dirty.clear()
        tutorialsRaw = null; sysProfRaw = null; feedState = null
        // Drop any pending bodies of an in-flight load.
        Api.takeFeedJson(); Api.takeVideosJson()
        cachedIds.clear(); pendingReads.clear(); lastChanFp = emptyMap()
        synchronized(sigLock) { sigs = null; sigsOwner = null; sigsLoaded = false }

        ChannelStore.clear(); StoryStore.clear(); ChannelProfileStore.clear()
        io.execute {
            // A login that landed in the meantime keeps its store.
            if (!Session.isLoggedIn(a)) SecureStore.clearAll(a)
            runCatching { a.getSharedPreferences("v6_chat_profiles", Context.MODE_PRIVATE).edit().clear().commit() }
            runCatching { a.getSharedPreferences("nabze_ui", Context.MODE_PRIVATE).edit().remove("v6_tutorials_cache").commit() }
        }
    }

    // ————————————————————————————————————————
    // Lifecycle + internals
    // ————————————————————————————————————————

    /** True while the epoch captured as [ownerEpoch] and the logged-in [owner] are still current. */
    private fun owns(ctx: Context, ownerEpoch: Int, owner: String?): Boolean =
        ownerEpoch == epoch && Session.isLoggedIn(ctx) && Session.userPhone(ctx) == owner

    /**
     * The owner is captured on the calling thread. The body is evaluated on io, and only if that
     * owner still holds the session.
     */
    private fun write(ctx: Context, key: String, body: () -> String) {
        val a = ctx.applicationContext
        val owner = Session.userPhone(a)
        if (owner == null || !Session.isLoggedIn(a)) return
        val ownerEpoch = epoch
        io.execute {
            if (!owns(a, ownerEpoch, owner)) return@execute
            runCatching { SecureStore.put(a, key, body()) }
                .onFailure { Log.w(TAG, "save $key", it) }
        }
    }

    /** Flushes pending writes when the main activity stops; forgets the VM when it is finished. */
    private object ActivityWatch : Application.ActivityLifecycleCallbacks {
        /**
         * Writes pending changes right away so they are not left waiting on the debounce after the
         * app stops.
         */
        override fun onActivityStopped(activity: Activity) { if (activity is MainActivity) flushNow() }
        override fun onActivityDestroyed(activity: Activity) {
            // A configuration change keeps the VM, so the reference is dropped only on a real
            // finish.
            if (activity is MainActivity && !activity.isChangingConfigurations) { vmRef = null; vmData = null }
        }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, o: Bundle) {}
    }

    private class Core(
        val list: ListRec?, val msgs: List<MsgRec>, val rest: List<String>,
        val vm: VmData?, val stories: StoryFeed?, val tutorials: String?,
        val sysProf: Pair<String, Long>?, val stats: String,
    )

    private class Pending(
        val ctx: Context, val run: Int, val epoch: Int, val owner: String, val core: Core?, val ms: Long,
    )

    private class VmData(
        val feed: Feed?, val feedRoot: JSONObject?,
        val locked: Boolean, val error: String?,
        val videos: VideoLists?,
    )

    private val K_LIST = "cc.list"
    private val K_SIGS = "cc.sigs"
    private val K_FEED = "cc.feed"
    private val K_VIDEOS = "cc.videos"
    private val K_STORIES = "cc.stories"
    private val K_TUTORIALS = "cc.tutorials"
    private val K_SYSPROF = "cc.sysprof"
    private const val K_MSG = "cc.msg."

    private const val D_LIST = "list"
    private const val D_MSG = "m:"
    private const val D_STORIES = "stories"
    private const val CORE_MSG_CHARS = 1_500_000

    private const val PREFS_SESSION = "nabze_session"
    private const val KEY_SIGS_PLAIN = "feed_snapshot"
    private const val PREFS_UI = "nabze_ui"
    private const val KEY_TUTORIALS_PLAIN = "v6_tutorials_cache"
    private const val PREFS_PROFILES = "v6_chat_profiles"

}
