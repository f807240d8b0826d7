package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.cache.ChanCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Channel-only state: the channel list and the loaded message pages, paged
 * by seq cursors.
 */
object ChannelStore {

    private const val STALE_GAP = 500L

    /** Polling interval while live updates are off. */
    private const val POLL_MS = 30_000L

    private const val TAG = "LanviNix"
    /**
     * Upper bound for liveWaitS; server values are clamped to 1..25.
     */
    private const val LIVE_WAIT_S = 25

    /** How long to stay off live updates when the server does not offer them. */
    private const val NO_LIVE_RETRY_MS = 600_000L

    /** Connection-failure backoff steps, each jittered by ±20%. */
    private val LIVE_BACKOFF_MS = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000)

    /**
     * A mark-read waits this long and is replaced by any newer one in the meantime.
     */
    private const val READ_SPREAD_MS = 3_000L

    var channels by mutableStateOf<List<V6Channels.Channel>>(emptyList())
        internal set

    var canCreate by mutableStateOf(false)
        internal set

    var loaded by mutableStateOf(false)
        internal set

    /** channel id → loaded messages, ordered by seq; rows without seq last, by scheduledAt. */
    val messages = mutableStateMapOf<String, List<V6Channels.Message>>()

    /** channel id → older pages still available. */
    val hasOlder = mutableStateMapOf<String, Boolean>()

    /**
     * channel id → an older-page request is running. Guards loadOlder and loadUntil.
     */
    val loadingOlder = mutableStateMapOf<String, Boolean>()

    /** channel id → last page error. */
    val pageError = mutableStateMapOf<String, String>()

    /** channel id → access refused (403) on the last load. */
    val lockedNow = mutableStateMapOf<String, Boolean>()

    var myUserId by mutableStateOf<String?>(null)
        internal set

    /** channel id → pinned messages that have a seq, from the server's pin list. */
    val pinned = mutableStateMapOf<String, List<V6Channels.Message>>()

    /** channel id → ids of messages seen deleted, kept across reloads. */
    val deletedIds = mutableStateMapOf<String, Set<String>>()

    private val lastRev = HashMap<String, Long>()    // per-channel sync cursor
    private val lastSyncAt = HashMap<String, Long>() // elapsedRealtime of last GET
    private val gapAfter = HashMap<String, Long>()   // from-seq where messages went unseen
    /**
     * open's load, joined by pollWhileOpen before live starts.
     */
    private val openJobs = HashMap<String, Job>()
    internal val rowRev = HashMap<String, Long>()     // per-channel rev from the live list
    private val liveTop = HashMap<String, Long>()    // highest seq known contiguous
    internal val readSent = HashMap<String, Long>()   // highest seq marked read this session
    private val readJobs = HashMap<String, Job>()

    /** The in-flight list refresh, cancelled by [clear]. */
    private var listJob: Job? = null

    /** Until this time the open channel polls every 30s instead of long-polling. */
    private var liveOffUntil = 0L

    /** Until this time the channel list is not long-polled. */
    private var listLiveOffUntil = 0L

    /**
     * Before this time, refresh is skipped unless forced. Reset to 0 on a successful load.
     */
    internal var unavailableUntil = 0L
    internal var lastListAt = 0L

    /** Long-poll wait in seconds, as last advertised by the server. */
    private var liveWaitS = LIVE_WAIT_S

    /**
     * Bumped on sign-out; every write that outlives an await checks it on
     * arrival and drops results from the old account.
     */
    internal var epoch = 0

    fun channel(id: String) = channels.firstOrNull { it.id == id }

    /** Sign-out / account change: drop all channel state. */
    fun clear() {
        // Bump first so every coroutine still in flight sees a different epoch and drops its
        // result.
        epoch++
        listJob?.cancel()
        listJob = null
        channels = emptyList()
        canCreate = false
        loaded = false
        messages.clear()
        hasOlder.clear()
        loadingOlder.clear()
        pageError.clear()
        lockedNow.clear()
        lastRev.clear()
        gapAfter.clear()
        readSent.clear()
        readJobs.values.forEach { it.cancel() }
        readJobs.clear()
        lastSyncAt.clear()
        // The open jobs are forgotten, not cancelled; their results are dropped by the epoch
        // check.
        openJobs.clear()
        rowRev.clear()
        liveTop.clear()
        liveOffUntil = 0
        listLiveOffUntil = 0
        unavailableUntil = 0
        lastListAt = 0
        myUserId = null
        pinned.clear()
        deletedIds.clear()
        ChannelOutbox.clear()
        AccessOptions.clear()
        ChannelPlanBuy.clear()
    }

    /**
     * Refresh the channel list. Skipped within 20s of the last load or while
     * the list is marked unavailable, unless [force] is set.
     */
    fun refresh(
        context: Context,
        scope: CoroutineScope,
        force: Boolean = false,
        fresh: Boolean = false,
    ) {
        // The outbox is booted on every call, even when the refresh is skipped.
        ChannelOutbox.boot(context)
        val now = System.currentTimeMillis()
        if ((!force && now < unavailableUntil) ||
            (!force && now - lastListAt < 20_000)
        ) return
        // A running list load is never restarted, even with force.
        if (listJob?.isActive == true) return
        val e = epoch
        listJob = scope.launch { refreshChannels(context, fresh, e, scope) }
    }

    /** Merge rows into the loaded page; returns whether a pin state changed. */
    internal fun merge(id: String, incoming: List<V6Channels.Message>): Boolean {
        if (incoming.isEmpty()) return false
        // Keyed by id, so an incoming row replaces the loaded row with the same id. Within one
        // batch the last duplicate wins.
        val byId = LinkedHashMap<String, V6Channels.Message>()
        (messages[id] ?: emptyList()).forEach { byId[it.id] = it }
        val pinnedIds = (pinned[id] ?: emptyList()).map { it.id }.toSet()
        val vanished = HashSet<String>()
        var pinChanged = false
        incoming.forEach { m ->
            val wasPinned = byId[m.id]?.pinned == true || pinnedIds.contains(m.id)
            if (m.deleted) {
                byId.remove(m.id)
                vanished += m.id
                if (wasPinned) pinChanged = true
            } else {
                byId[m.id] = m
                if (m.pinned != wasPinned) pinChanged = true
            }
        }
        // Rows with a seq come first by seq, then seq-less rows by scheduledAt, with null counted
        // as 0. For example, seqs 5, 3 and scheduled 200, 100 sort as 3, 5, (100), (200).
        messages[id] = byId.values.sortedWith(
            compareBy({ it.seq == null }, { it.seq ?: Long.MAX_VALUE }, { it.scheduledAt ?: 0L }),
        )
        if (vanished.isNotEmpty()) {
            deletedIds[id] = (deletedIds[id] ?: emptySet()) + vanished
        }
        // The rev cursor only moves forward. Revs of deleted rows count too.
        incoming.maxOfOrNull { it.rev }?.let { r ->
            if (r > (lastRev[id] ?: 0L)) lastRev[id] = r
        }
        return pinChanged
    }

    internal suspend fun fetchPinned(context: Context, id: String, e: Int) {
        // Only the first 100 pins are read. On error or a stale epoch, the old pins stay.
        val r = V6Channels.messages(context, id, V6Channels.Mode.Pinned, 100)
        if (r is Api.Result.Ok && e == epoch) {
            pinned[id] = r.data.messages
                .filter { !it.deleted && it.pinned && it.seq != null }
        }
    }

    /** Re-read a channel's pins. */
    fun reloadPinned(context: Context, scope: CoroutineScope, id: String) {
        val e = epoch
        scope.launch { fetchPinned(context, id, e) }
    }

    /**
     * Page the timeline back until the asked seq is loaded, fetching at most
     * [maxPages] pages. Returns whether the seq is loaded.
     */
    suspend fun loadUntil(
        context: Context,
        id: String,
        seq: Long,
        maxPages: Int = 20,
    ): Boolean {
        val epoch = this.epoch
        repeat(maxPages) {
            val next = messages[id] ?: emptyList()
            // Waits and failed checks count toward maxPages like fetched pages.
            if (next.any { it.seq == seq }) return true
            val oldest = next.mapNotNull { it.seq }.minOrNull() ?: return false
            // The seq lies inside the loaded range but is not loaded, or nothing older exists, so
            // paging further cannot find it.
            if (oldest <= seq || hasOlder[id] != true) return false
            // Another older-page load is running: wait for it and look again.
            if (loadingOlder[id] == true) {
                delay(150)
            } else {
                loadingOlder[id] = true
                val r = try {
                    V6Channels.messages(
                        context,
                        id,
                        V6Channels.Mode.Before(oldest),
                        100,
                    )
                } finally {
                    if (epoch == this.epoch) loadingOlder[id] = false
                }
                // On an epoch change, clear has already emptied loadingOlder.
                if (epoch != this.epoch) return false
                if (r !is Api.Result.Ok) return false
                merge(id, r.data.messages)
                hasOlder[id] = r.data.hasMore
            }
        }
        return messages[id]?.any { it.seq == seq } == true
    }

    /** Apply a page's watermark and channel flags to the channel list. */
    private fun applyPageMeta(id: String, p: V6Channels.Page) {
        // The page watermark is adopted only while nothing is loaded. With rows loaded, the cursor
        // advances only through merged row revs, so a page-level value never skips sinceRev
        // changes to rows already shown.
        p.lastRev?.let { r ->
            if (r > (lastRev[id] ?: 0L) && messages[id].isNullOrEmpty()) lastRev[id] = r
        }
        val canPost = p.canPost
        channels = channels.map {
            if (it.id != id) it
            else it.copy(
                protectContent = p.protectContent,
                canPost = canPost,
                lastSeq = p.lastSeq ?: it.lastSeq,
                lastRev = p.lastRev ?: it.lastRev,
            )
        }
    }

    /** Open a channel and load its latest page. */
    fun open(context: Context, scope: CoroutineScope, id: String) {
        val e = epoch
        lastSyncAt[id] = SystemClock.elapsedRealtime()
        openJobs[id] = scope.launch {
            loadLatest(context, id, e)
        }
    }

    internal suspend fun loadLatest(context: Context, id: String, e: Int) {
        lastSyncAt[id] = SystemClock.elapsedRealtime()
        when (val r = V6Channels.messages(context, id, V6Channels.Mode.Latest)) {
            is Api.Result.Err -> {
                if (e == epoch) {
                    if (r.status == 403) lockedNow[id] = true
                    pageError[id] = r.message
                    // 403 and 404 drop the channel's disk cache. Loaded messages stay.
                    if (r.status == 403 || r.status == 404) ChanCache.dropChannel(id)
                }
            }
            is Api.Result.Ok -> {
                if (e != epoch) return
                pageError.remove(id)
                lockedNow.remove(id)
                // Reset to the page watermark, even if that is lower than before. With no
                // watermark it becomes 0.
                lastRev[id] = r.data.lastRev ?: 0L
                gapAfter.remove(id) // the page starts at the newest message
                // The latest page replaces whatever was loaded before.
                messages[id] = emptyList()
                merge(id, r.data.messages)
                val headSeq = r.data.lastSeq ?: 0L
                val loadedLastSeq = r.data.messages.mapNotNull { it.seq }.maxOrNull() ?: 0L
                // For example, a server head of 120 with the newest loaded seq 118 gives 120.
                liveTop[id] = maxOf(headSeq, loadedLastSeq)
                hasOlder[id] = r.data.hasMore
                applyPageMeta(id, r.data)
                fetchPinned(context, id, e)
                // Pins and scheduled rows load in this same coroutine, so the open job ends only
                // after both finish.
                reconcileScheduled(context, id, e)
            }
        }
    }

    /**
     * Page forward from the gap start or the newest loaded seq (at most five
     * pages), then pick up edits and deletes with `sinceRev`.
     */
    internal suspend fun syncNow(context: Context, id: String, e: Int) {
        lastSyncAt[id] = SystemClock.elapsedRealtime()
        if (messages[id] == null && gapAfter[id] == null) {
            loadLatest(context, id, e)
            return
        }
        val gapStart = gapAfter[id]
        // Resume from the gap start, else from the newest loaded seq, else from 0.
        var cursor = gapStart ?: (messages[id]?.mapNotNull { it.seq }?.maxOrNull() ?: 0L)
        var hasMore = false
        var rounds = 0
        var pageTop = 0L
        while (true) {
            when (val r = V6Channels.messages(context, id, V6Channels.Mode.After(cursor), 100)) {
                is Api.Result.Err -> {
                    if (e == epoch) {
                        if (r.status == 403) lockedNow[id] = true
                        if (r.status == 403 || r.status == 404) ChanCache.dropChannel(id)
                    }
                    // An error ends the sync with the gap and rev cursor untouched. Unlike
                    // loadLatest, no pageError is set.
                    return
                }
                is Api.Result.Ok -> {
                    if (e != epoch) return
                    pageError.remove(id)
                    merge(id, r.data.messages)
                    applyPageMeta(id, r.data)
                    val pageTopSeq = r.data.messages.mapNotNull { it.seq }.maxOrNull()
                    pageTop = maxOf(pageTop, r.data.lastSeq ?: 0L, pageTopSeq ?: 0L)
                    // Only continue while the page actually moved past the cursor.
                    hasMore = r.data.hasMore && pageTopSeq != null && pageTopSeq > cursor
                    if (!hasMore) break
                    cursor = pageTopSeq!!
                }
            }
            // At most five pages per sync. Anything left is recorded as a gap below.
            if (++rounds >= 5) break
        }
        if (hasMore) {
            gapAfter[id] = cursor
        } else if (gapStart != null && gapAfter[id] == gapStart) {
            gapAfter.remove(id)
        }
        // liveTop rises only once the channel is caught up with no gap left.
        if (!hasMore && gapAfter[id] == null && messages[id] != null) {
            liveTop[id] = maxOf(liveTop[id] ?: 0L, pageTop)
        }
        val r0 = lastRev[id] ?: return
        when (val rr = V6Channels.messages(context, id, V6Channels.Mode.SinceRev(r0), 100)) {
            is Api.Result.Ok -> if (e == epoch && mergeChanges(id, rr.data.messages)) {
                fetchPinned(context, id, e)
            }
            else -> Unit
        }
    }

    /**
     * Apply one `sinceRev` answer. Rows outside the loaded seq range (and not
     * already loaded or listed in [alsoInside]) are not added to the page;
     * they only update deletions, the rev cursor and the pin flag.
     *
     * Returns whether a pin state changed.
     */
    private fun mergeChanges(
        id: String,
        rows: List<V6Channels.Message>,
        alsoInside: Set<String> = emptySet(),
    ): Boolean {
        if (rows.isEmpty()) return false
        val loaded = messages[id] ?: emptyList()
        val ids = loaded.map { it.id }.toHashSet()
        val seqs = loaded.mapNotNull { it.seq }
        val lo = seqs.minOrNull()
        val hi = seqs.maxOrNull()
        // Rows not loaded and outside the loaded seq range go to `deep`. For example, with loaded
        // seqs 10..20, an unloaded row at seq 25 or with no seq is deep, while a new row at seq 15
        // is merged. Rows in alsoInside are always merged.
        val (deep, mine) = rows.partition { r ->
            val s = r.seq
            r.id !in ids && r.id !in alsoInside &&
                (s == null || lo == null || hi == null || s !in lo..hi)
        }
        var pinTouched = merge(id, mine)
        if (deep.isNotEmpty()) {
            val pinnedIds = (pinned[id] ?: emptyList()).map { it.id }.toHashSet()
            if (deep.any { it.pinned || it.id in pinnedIds }) pinTouched = true
            val gone = deep.filter { it.deleted }.map { it.id }
            if (gone.isNotEmpty()) deletedIds[id] = (deletedIds[id] ?: emptySet()) + gone
            // Out-of-range rows still advance the rev cursor.
            deep.maxOfOrNull { it.rev }?.let { r ->
                if (r > (lastRev[id] ?: 0L)) lastRev[id] = r
            }
        }
        return pinTouched
    }

    /**
     * Reconcile the channel's scheduled (seq-less) messages with the server's
     * list. When the server list is complete, local scheduled rows missing
     * from it are removed.
     */
    internal suspend fun reconcileScheduled(context: Context, id: String, e: Int) {
        // Runs only for channels in the list where the user can post.
        val canPost = channel(id)?.canPost ?: return
        if (!canPost) return
        val r = V6Channels.messages(context, id, V6Channels.Mode.Scheduled, 100)
        if (r !is Api.Result.Ok || e != epoch) return
        val serverSet = r.data.messages.filter {
            it.seq == null && !it.deleted
        }
        val serverIds = serverSet.map { it.id }.toHashSet()
        val cur = messages[id] ?: emptyList()
        // Prune only when the server list is complete. With hasMore, a missing row may just be on
        // a later page.
        if (!r.data.hasMore) {
            val pruned = cur.filter { m -> m.seq == null && m.id !in serverIds }
            if (pruned.isNotEmpty()) {
                messages[id] = cur.filter { it.seq != null || it.id in serverIds }
            }
        }
        merge(id, serverSet)
    }

    /** Fetch what is new in a channel since the last sync. */
    suspend fun syncLatest(context: Context, id: String) = syncNow(context, id, epoch)

    /**
     * In-chat live mode: long-polls the open channel, falling back to 30s
     * polling while live updates are off.
     */
    suspend fun pollWhileOpen(context: Context, id: String) {
        // Wait for the first load from open, so live starts with a known rev cursor.
        openJobs[id]?.join()
        ChannelLive.selfCheckOnce(context)
        var streak = 0
        while (true) {
            val e = epoch
            val now = SystemClock.elapsedRealtime()
            if (now < liveOffUntil) {
                val sinceSync = now - (lastSyncAt[id] ?: 0L)
                // For example, a sync 12s ago waits another 18s. A value outside 0..29999 syncs at
                // once.
                if (sinceSync in 0L until POLL_MS) delay(POLL_MS - sinceSync)
                syncNow(context, id, e)
                continue
            }
            val rev = lastRev[id]
            // Live needs a known cursor and no open gap: sync first.
            if (gapAfter[id] != null || rev == null) {
                syncNow(context, id, e)
                // Synced clean with a cursor: go straight back to live. Otherwise back off,
                // growing with streak.
                if (gapAfter[id] == null && lastRev[id] != null) continue
                delay(liveBackoffMs(streak++))
                continue
            }
            when (val r = V6Channels.messagesLive(context, id, rev, liveWaitS)) {
                is Api.Result.Ok -> {
                    if (e != epoch) continue
                    val live = r.data.live
                    // retryAfter is taken in seconds, clamped to 5..3600 and 30 when absent. With
                    // no live block, 10 minutes.
                    if (live == null || live.off || live.busy) {
                        val backoff = if (live != null) {
                            (live.retryAfter ?: 30).coerceIn(5, 3600) * 1000L
                        } else {
                            NO_LIVE_RETRY_MS
                        }
                        liveOffUntil = SystemClock.elapsedRealtime() + backoff
                        Log.i(
                            TAG,
                            "ChannelLive: " + when {
                                live == null -> "server has no live updates"
                                live.off -> "live off"
                                else -> "server busy"
                            } + "; 30s polling for ${backoff / 1000}s",
                        )
                        continue
                    }
                    // The server's wait is clamped to 1..25 s.
                    liveWaitS = live.maxWait.coerceIn(1, LIVE_WAIT_S)
                    lastSyncAt[id] = SystemClock.elapsedRealtime()
                    pageError.remove(id)
                    if (r.data.messages.isEmpty()) {
                        applyPageMeta(id, r.data)
                        streak = if (live.waited >= 1_000) 0 else streak + 1
                        // An empty answer that came back without waiting backs off.
                        if (live.waited < 1_000) delay(liveBackoffMs(streak - 1))
                        continue
                    }
                    streak = 0
                    if (!mergeLive(context, id, r.data, e)) {
                        syncNow(context, id, e)
                    }
                    // Follow the server's pacing plus 0 to 149 ms of jitter.
                    delay(live.next + Random.nextLong(0, 150))
                }
                is Api.Result.Err -> if (e == epoch) when (r.status) {
                    // Live is not supported here, so fall back to 30s polling for 10 minutes.
                    400, 405 -> {
                        liveOffUntil = SystemClock.elapsedRealtime() + NO_LIVE_RETRY_MS
                    }
                    401 -> delay(POLL_MS)
                    403, 404 -> {
                        if (r.status == 403) lockedNow[id] = true
                        ChanCache.dropChannel(id)
                        delay(POLL_MS)
                    }
                    else -> delay(liveBackoffMs(streak++))
                }
            }
        }
    }

    /**
     * Merge a live answer, advancing only along a contiguous run of seqs above
     * the known top. Returns false when a full sync is needed instead.
     */
    private suspend fun mergeLive(
        context: Context,
        id: String,
        page: V6Channels.Page,
        e: Int,
    ): Boolean {
        val rows = page.messages
        if (gapAfter[id] != null) return false
        val loaded = messages[id] ?: return false
        val loadedTop = loaded.mapNotNull { it.seq }.maxOrNull() ?: 0L
        val top = maxOf(loadedTop, liveTop[id] ?: 0L)
        if (top <= 0L) return false
        // Rows without a seq count as 0 here, so they never advance the top.
        val advancing = rows.filter { (it.seq ?: 0L) > top }
        // When ChannelLive.contiguous rejects the advancing seqs, the caller runs a full sync
        // instead.
        if (!ChannelLive.contiguous(top, advancing.mapNotNull { it.seq })) return false
        // Advancing rows are passed as alsoInside, so they join the page even though they lie
        // above the loaded range.
        val pinnedTouched = mergeChanges(id, rows, advancing.map { it.id }.toSet())
        liveTop[id] = maxOf(top, advancing.mapNotNull { it.seq }.maxOrNull() ?: 0L)
        applyPageMeta(id, page)
        val currentLoaded = messages[id] ?: emptyList()
        val pageTail = currentLoaded.lastOrNull { it.seq != null }
        val pageTailSeq = pageTail?.seq
        // The channel preview moves only when the newest seq row on the page came in with this
        // answer.
        if (pageTail != null && pageTailSeq != null && advancing.any { it.id == pageTail.id }) {
            channels = channels.map {
                if (it.id != id) it
                else it.copy(
                    lastSeq = maxOf(it.lastSeq ?: 0L, pageTailSeq),
                    lastMessageAt = pageTail.publishedAt ?: it.lastMessageAt,
                    lastMessage = previewOf(pageTail, pageTailSeq),
                )
            }
        }
        if (pinnedTouched && e == epoch) fetchPinned(context, id, e)
        return true
    }

    /**
     * The step is clamped to 0..4. For example, n = 2 gives 5000 × 0.8..1.2, which is 4000 to 5999
     * ms, and n ≥ 4 gives 24 to 36 s.
     */
    private fun liveBackoffMs(n: Int): Long =
        (LIVE_BACKOFF_MS[n.coerceIn(0, LIVE_BACKOFF_MS.lastIndex)] * Random.nextDouble(0.8, 1.2)).toLong()

    /** Long-polls the channel list for changed rows. */
    suspend fun liveListLoop(context: Context) {
        var streak = 0
        while (true) {
            val e = epoch
            val now = SystemClock.elapsedRealtime()
            if (now < listLiveOffUntil) {
                delay(listLiveOffUntil - now)
                continue
            }
            if (!loaded) { delay(2_000); continue }
            // Only channels the user can view, that are not locked or archived, and that have a
            // known rev. A rev from the live list takes precedence over the list's own.
            val revs = channels
                .filter { it.canView && !it.locked && !it.archived }
                .mapNotNull { channel -> (rowRev[channel.id] ?: channel.lastRev)?.let { channel.id to it } }
                .toMap()
            // With nothing to watch, check again after a minute.
            if (revs.isEmpty()) { delay(60_000); continue }
            when (val r = V6Channels.listLive(context, revs, liveWaitS)) {
                is Api.Result.Ok -> {
                    if (e != epoch) continue
                    val live = r.data.live
                    if (live == null || live.off || live.busy) {
                        val backoff = if (live != null) {
                            (live.retryAfter ?: 30).coerceIn(5, 3600) * 1000L
                        } else {
                            NO_LIVE_RETRY_MS
                        }
                        listLiveOffUntil = SystemClock.elapsedRealtime() + backoff
                        continue
                    }
                    liveWaitS = live.maxWait.coerceIn(1, LIVE_WAIT_S)
                    if (r.data.changed.isNotEmpty()) {
                        applyLiveRows(r.data.changed)
                        streak = 0
                        delay(live.next + Random.nextLong(0, 150))
                    } else {
                        streak = if (live.waited >= 1_000) 0 else streak + 1
                        if (live.waited < 1_000) delay(liveBackoffMs(streak - 1))
                    }
                }
                is Api.Result.Err -> {
                    if (e != epoch) continue
                    when (r.status) {
                        // Unlike the per-channel loop, 404 here means list live is missing, not a
                        // lost channel.
                        400, 404, 405 -> {
                            listLiveOffUntil = SystemClock.elapsedRealtime() + NO_LIVE_RETRY_MS
                            Log.i(TAG, "ChannelLive: list live not on the server (${r.status}); minute list only for 600s")
                        }
                        401, 403 -> delay(POLL_MS)
                        else -> delay(liveBackoffMs(streak++))
                    }
                }
            }
        }
    }

    /**
     * Apply changed rows from the live list; the unread count is cleared when
     * the user has already read up to the row's last seq.
     */
    private fun applyLiveRows(rows: List<V6Channels.LiveRow>) {
        val byId = rows.associateBy { it.id }
        channels = channels.map { c ->
            val r = byId[c.id] ?: return@map c
            rowRev[c.id] = r.lastRev
            // A read sent this session counts even before the server reflects it.
            val lastRead = maxOf(c.lastReadSeq ?: 0L, readSent[c.id] ?: 0L)
            c.copy(
                lastSeq = maxOf(c.lastSeq ?: 0L, r.lastSeq),
                lastRev = maxOf(c.lastRev ?: 0L, r.lastRev),
                unread = if (lastRead >= r.lastSeq) 0 else r.unread,
                lastMessageAt = r.lastMessageAt,
                lastMessage = r.lastMessage,
            )
        }
    }

    /** Load the page before the oldest loaded seq. */
    fun loadOlder(context: Context, scope: CoroutineScope, id: String) {
        if (loadingOlder[id] == true || hasOlder[id] != true) return
        val loaded = messages[id] ?: emptyList()
        val seq = loaded.mapNotNull { it.seq }.minOrNull() ?: return
        loadingOlder[id] = true
        val e = epoch
        scope.launch {
            val r = try {
                V6Channels.messages(context, id, V6Channels.Mode.Before(seq), 100)
            } finally {
                if (e == epoch) loadingOlder[id] = false
            }
            if (e != epoch) return@launch
            // On error hasOlder is unchanged, so the load can be retried.
            if (r is Api.Result.Ok) {
                merge(id, r.data.messages)
                hasOlder[id] = r.data.hasMore
            }
        }
    }

    /**
     * Mark read up to [seq], once per new seq. The pending read is stored
     * before it is sent.
     */
    fun markRead(context: Context, scope: CoroutineScope, id: String, seq: Long) {
        val channel = channel(id)
        // Only a seq above both the sent mark and the server's lastReadSeq goes further.
        if (seq <= (readSent[id] ?: 0L) || seq <= (channel?.lastReadSeq ?: 0L)) return
        readSent[id] = seq
        channels = channels.map {
            if (it.id != id) it
            else it.copy(lastReadSeq = seq, unread = if ((it.lastSeq ?: 0L) <= seq) 0 else it.unread)
        }
        val e = epoch
        // Each call restarts the 3s wait, so for example reads at seq 10, 11 and 12 within a
        // second send one request for 12.
        readJobs.remove(id)?.cancel()
        // Stored as pending before the delayed send.
        ChanCache.readPending(id, seq)
        readJobs[id] = scope.launch {
            delay(READ_SPREAD_MS)
            if (e != epoch) return@launch
            V6Channels.markRead(context, id, seq)
        }
    }

    /** Mute or unmute a channel optimistically; rolled back with [onError] on failure. */
    fun setMuted(
        context: Context,
        scope: CoroutineScope,
        id: String,
        muted: Boolean,
        onError: (String) -> Unit,
    ) {
        // On failure the channel's muted flag is restored as it was before this call.
        val prev = channel(id)
        channels = channels.map { if (it.id == id) it.copy(muted = muted) else it }
        val e = epoch
        scope.launch {
            val r = V6Channels.setMuted(context, id, muted)
            if (e != epoch) return@launch
            if (r is Api.Result.Err) {
                channels = channels.map {
                    if (it.id == id && prev != null) it.copy(muted = prev.muted) else it
                }
                onError(r.message)
            }
        }
    }

    /**
     * Insert or update a local row. A row that arrives more than one seq
     * above the loaded top opens a gap at the top.
     */
    fun upsertLocal(id: String, m: V6Channels.Message) {
        if (messages[id] == null) {
            // Nothing loaded yet: only the channel-list preview moves.
            val seq = m.seq ?: return
            channels = channels.map {
                if (it.id != id) it else it.copy(
                    lastSeq = maxOf(it.lastSeq ?: 0L, seq),
                    lastReadSeq = maxOf(it.lastReadSeq ?: 0L, seq),
                    lastMessageAt = m.publishedAt ?: it.lastMessageAt,
                    lastMessage = previewOf(m, seq),
                )
            }
            return
        }
        val loadedHigh = messages[id]
            ?.mapNotNull { it.seq }
            ?.maxOrNull()
            ?.let { maxOf(it, liveTop[id] ?: 0L) }
        // For example, a loaded top of 40 and an incoming seq of 43 opens a gap from 40. Seq 41
        // does not.
        if (m.seq != null && loadedHigh != null && m.seq > loadedHigh + 1 &&
            gapAfter[id] == null
        ) {
            gapAfter[id] = loadedHigh
        }
        merge(id, listOf(m))
        pinned[id]?.let { p ->
            val withoutThis = p.filter { it.id != m.id }
            pinned[id] = if (m.pinned && !m.deleted && m.seq != null) {
                (withoutThis + m).sortedBy { it.seq }
            } else withoutThis
        } ?: run { if (m.pinned && m.seq != null) pinned[id] = listOf(m) }
        val seq = m.seq
        if (seq != null) {
            // The preview moves only for a newer message or an edit of the previewed one.
            channels = channels.map {
                val advancesPreview = seq >= (it.lastSeq ?: 0L)
                val editsPreview = it.lastMessage?.id == m.id
                if (it.id != id) it
                else it.copy(
                    lastSeq = maxOf(it.lastSeq ?: 0L, seq),
                    lastReadSeq = maxOf(it.lastReadSeq ?: 0L, seq),
                    lastMessageAt = (if (advancesPreview || editsPreview) m.publishedAt else null)
                        ?: it.lastMessageAt,
                    lastMessage = if (advancesPreview || editsPreview) previewOf(m, seq) else it.lastMessage,
                )
            }
        }
    }

    /** Build the channel-list preview of a message: one line, at most 120 code points. */
    private fun previewOf(m: V6Channels.Message, seq: Long): V6Channels.Preview {
        // A video with a non-blank title previews by its title. Anything else previews its text
        // with spoilers masked.
        val raw = m.media?.title?.takeIf { m.kind == "video" && it.isNotBlank() }
            ?: Rich.maskSpoilers(m.text, m.entities)
        // Cut by code point so a surrogate pair is never split.
        val flat = raw.replace(Regex("\\s+"), " ").trim()
        val cap = 120
        // For example, 130 code points keep the first 120.
        val text = if (flat.codePointCount(0, flat.length) > cap)
            flat.substring(0, flat.offsetByCodePoints(0, cap)) else flat
        return V6Channels.Preview(
            m.id, seq, m.kind, text, m.publishedAt,
            m.service?.copy(replyTo = m.replyTo),
        )
    }

    /** Immediate local removal of a message. */
    fun removeLocal(id: String, msgId: String) {
        messages[id] = (messages[id] ?: emptyList()).filter { it.id != msgId }
        pinned[id]?.let { p ->
            if (p.any { it.id == msgId }) pinned[id] = p.filter { it.id != msgId }
        }
        // Recorded even when the message was never loaded.
        deletedIds[id] = (deletedIds[id] ?: emptySet()) + msgId
    }

    /** Replace the channel with the same id, or append it. */
    fun putChannel(c: V6Channels.Channel) {
        channels = if (channels.any { it.id == c.id }) {
            channels.map { if (it.id == c.id) c else it }
        } else channels + c
    }

    /** Remove a channel and its loaded messages. */
    fun dropChannel(id: String) {
        // hasOlder, lastRev, gapAfter and deletedIds are kept.
        channels = channels.filterNot { it.id == id }
        messages.remove(id)
        pinned.remove(id)
        liveTop.remove(id)
    }

    /** Cold-start paint from disk; ignored once the list is loaded or non-empty. */
    internal fun restoreList(list: List<V6Channels.Channel>, canCreate: Boolean, userId: String?) {
        if (loaded || channels.isNotEmpty()) return
        channels = list
        this.canCreate = canCreate
        // The stored user id fills in only when none is set.
        if (myUserId == null) myUserId = userId
    }

    internal fun restoreMessages(
        id: String,
        list: List<V6Channels.Message>,
        pins: List<V6Channels.Message>?,
        older: Boolean,
        rev: Long?,
        gap: Long?,
        deleted: Set<String>,
    ): Boolean {
        // An empty disk copy restores nothing, pins included.
        if (list.isEmpty()) return false
        // Messages already loaded win over the disk copy.
        val live = messages[id]
        if (!live.isNullOrEmpty()) return false
        messages[id] = list
        hasOlder[id] = older
        rev?.let { r -> if (r > (lastRev[id] ?: 0L)) lastRev[id] = r }
        // A stored gap replaces any current one.
        gap?.let { gapAfter[id] = it }
        if (pins != null && pinned[id] == null) pinned[id] = pins
        if (deleted.isNotEmpty()) deletedIds[id] = (deletedIds[id] ?: emptySet()) + deleted
        return true
    }
    internal fun lastRevOf(id: String): Long? = lastRev[id]
    internal fun gapOf(id: String): Long? = gapAfter[id]
    /**
     * The channel row, lockedNow, pageError and rowRev are kept.
     */
    internal fun forgetMessages(id: String) {
        messages.remove(id)
        pinned.remove(id)
        hasOlder.remove(id)
        deletedIds.remove(id)
        lastRev.remove(id)
        gapAfter.remove(id)
        liveTop.remove(id)
    }
}
