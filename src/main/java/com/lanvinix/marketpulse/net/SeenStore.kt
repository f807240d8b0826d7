package com.lanvinix.marketpulse.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Which archive rows the user has already seen, which voices were played, which rows were
 * ticked done, the reviewed watermark and the heard welcome seconds. Device-local: kept in
 * memory and written to the app's SharedPreferences with a debounce.
 */
object SeenStore {
    private const val PREFS = "nabze_seen"
    private const val KEY_ROWS = "seen_rows"
    private const val KEY_VOICES = "played_voices"
    private const val KEY_BASELINE = "baseline_done"
    private const val KEY_REVIEWED = "reviewed_upto"
    private const val KEY_DONE = "done_rows"
    private const val KEY_WELCOME = "welcome_heard"
    private const val VIDEO_KEY_PREFIX = "video_"
    private const val MAX_ROWS = 800
    private const val MAX_VOICES = 400
    /** Dwell time, in milliseconds. */
    const val DWELL_MS = 1200L
    /** Debounce delay before pending changes are written. */
    private const val FLUSH_DEBOUNCE_MS = 2_000L

    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later writes can still be
     * launched.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var flushJob: Job? = null
    private var loaded = false

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Seen row keys in insertion order; the oldest are evicted first. */
    private val seenRows = LinkedHashSet<String>()

    /** Welcome-message seconds already heard. */
    private val welcomeHeard = HashSet<Int>()

    /** Played voice ids in insertion order. */
    private val playedOrder = LinkedHashSet<String>()

    /** Observable played flags set during this session. */
    private val playedState = mutableStateMapOf<String, Boolean>()

    /** Rows that were unread the first time [wasUnreadAtOpen] asked about them this session. */
    private val unreadAtOpen = LinkedHashSet<String>()

    /** Rows already asked about this session. */
    private val askedAtOpen = LinkedHashSet<String>()

    private var baselineDone = false

    /** Stored reviewed watermark, epoch millis. */
    private var reviewedStored = 0L

    /** Session overlay over [reviewedStored]. -1 = no in-session write yet (the stored watermark stands). */
    private var reviewedLive by mutableStateOf(-1L)

    private var rowsDirty = false
    private var baselineDirty = false
    private var reviewedDirty = false

    /** Rows ticked done. */
    private val doneOrder = LinkedHashSet<String>()
    private val doneState = mutableStateMapOf<String, Boolean>()
    private var doneDirty = false

    /** Splits a '|'-joined list, dropping blank entries. */
    private fun unpack(raw: String?): List<String> =
        (raw ?: "").split('|').filter { it.isNotBlank() }

    /** Drop oldest insertion-order entries until within [max]. */
    private fun evict(order: LinkedHashSet<String>, max: Int, observed: Boolean) {
        // Eviction follows first insertion: a re-added key keeps its old place. For example, with
        // 800 rows, adding an 801st drops the row added first.
        while (order.size > max) {
            val oldest = order.first()
            order.remove(oldest)
            // Only the played map is trimmed with its order set, so evicted voices stop reading as
            // played.
            if (observed) playedState.remove(oldest)
        }
    }

    @Synchronized
    private fun load(context: Context) {
        // Runs at most once per process. Every public entry point calls this first, so callers
        // never see the sets before they are read from storage.
        if (loaded) return
        val shared = prefs(context)
        // Row keys and voice ids are stored joined by '|', so an id containing '|' comes back as
        // two entries.
        unpack(shared.getString(KEY_ROWS, null)).forEach { seenRows.add(it) }
        unpack(shared.getString(KEY_VOICES, null)).forEach { playedOrder.add(it) }
        unpack(shared.getString(KEY_DONE, null)).forEach { doneOrder.add(it) }
        baselineDone = shared.getBoolean(KEY_BASELINE, false)
        reviewedStored = shared.getLong(KEY_REVIEWED, 0L)
        // Welcome seconds are stored comma-separated; unparsable or negative entries are skipped.
        (shared.getString(KEY_WELCOME, null) ?: "").split(',').forEach { token ->
            token.trim().toIntOrNull()?.takeIf { it >= 0 }?.let { welcomeHeard.add(it) }
        }
        loaded = true
    }

    /**
     * Records the given rows and voices as already seen, once; skipped when both lists
     * are empty.
     */
    @Synchronized
    fun seedBaseline(context: Context, rowKeys: List<String>, voiceIds: List<String>) {
        load(context)
        if (baselineDone) return
        // Empty input leaves the baseline not done, so a later call that has data can still seed
        // it.
        if (rowKeys.isEmpty() && voiceIds.isEmpty()) return
        seenRows.addAll(rowKeys)
        playedOrder.addAll(voiceIds)
        evict(seenRows, MAX_ROWS, observed = false)
        evict(playedOrder, MAX_VOICES, observed = true)
        baselineDone = true
        rowsDirty = true
        voicesDirty = true
        baselineDirty = true
        scheduleFlush(context)
    }

    fun isBaselineDone(context: Context): Boolean {
        load(context)
        return baselineDone
    }

    fun isSeen(context: Context, rowKey: String): Boolean {
        load(context)
        return seenOrTicked(rowKey)
    }

    /** Seen, or a video row ticked done. */
    private fun seenOrTicked(rowKey: String): Boolean =
        rowKey in seenRows || (rowKey.startsWith(VIDEO_KEY_PREFIX) && rowKey in doneOrder)

    /**
     * Whether [rowKey] was unread the first time it was asked about this session; the
     * answer is latched for the rest of the session.
     */
    @Synchronized
    fun wasUnreadAtOpen(context: Context, rowKey: String): Boolean {
        load(context)
        // Only the first query for a key decides the answer. A row that was unread stays "unread
        // at open" after markSeen, for the rest of the session.
        if (askedAtOpen.add(rowKey)) {
            val unread = !seenOrTicked(rowKey)
            if (unread) unreadAtOpen.add(rowKey)
            evict(askedAtOpen, MAX_ROWS, observed = false)
        }
        return rowKey in unreadAtOpen
    }

    @Synchronized
    fun markSeen(context: Context, rowKey: String) {
        if (rowKey.isBlank()) return
        load(context)
        if (!seenRows.add(rowKey)) return
        evict(seenRows, MAX_ROWS, observed = false)
        rowsDirty = true
        scheduleFlush(context)
    }

    /** Effective watermark (0L = never reviewed): live session value over stored. */
    fun reviewedUpTo(context: Context): Long {
        load(context)
        return if (reviewedLive >= 0L) reviewedLive else reviewedStored
    }

    /**
     * Whether a row published at [publishedAtMs] is newer than the reviewed watermark.
     * Undated rows count as newer only while nothing has been reviewed.
     */
    fun isNewerThanReviewed(context: Context, publishedAtMs: Long?): Boolean {
        val watermark = reviewedUpTo(context)
        // Undated rows count as newer only while the watermark is 0.
        if (publishedAtMs == null) return watermark <= 0L
        return publishedAtMs > watermark
    }

    /** Raise the watermark to [nowMs]; it is never lowered. */
    @Synchronized
    fun markAllReviewed(context: Context, nowMs: Long) {
        load(context)
        // Example: with a watermark of 1000, a call at 900 or 1000 does nothing, and a call at
        // 1500 raises both values to 1500.
        if (nowMs <= reviewedUpTo(context)) {
            // Stored or live watermark already covers this instant: nothing to raise.
            return
        }
        reviewedLive = nowMs
        reviewedStored = nowMs
        reviewedDirty = true
        scheduleFlush(context)
    }

    fun isDone(context: Context, rowKey: String): Boolean {
        load(context)
        // An explicit in-session flag wins over the stored set. unmarkDone writes false here, so
        // an untick always shows.
        val flag = doneState[rowKey]
        if (flag != null) return flag
        return rowKey in doneOrder
    }

    @Synchronized
    fun markDone(context: Context, rowKey: String) {
        if (rowKey.isBlank()) return
        load(context)
        if (!doneOrder.add(rowKey)) return
        doneState[rowKey] = true
        evict(doneOrder, MAX_ROWS, observed = false)
        doneDirty = true
        scheduleFlush(context)
    }

    /** Clears the done tick for [rowKey]. */
    @Synchronized
    fun unmarkDone(context: Context, rowKey: String) {
        if (rowKey.isBlank()) return
        load(context)
        val removed = doneOrder.remove(rowKey)
        // The flag is written even when the row was not in the set, so the untick is visible to
        // observers.
        doneState[rowKey] = false
        if (!removed) return
        doneDirty = true
        scheduleFlush(context)
    }

    fun isVoicePlayed(context: Context, voiceId: String): Boolean {
        load(context)
        // Reading the state map first lets a Compose reader pick up later in-session plays.
        return playedState[voiceId] == true || voiceId in playedOrder
    }

    @Synchronized
    fun markVoicePlayed(context: Context, voiceId: String) {
        if (voiceId.isBlank()) return
        load(context)
        if (!playedOrder.add(voiceId)) return
        playedState[voiceId] = true
        evict(playedOrder, MAX_VOICES, observed = true)
        voicesDirty = true
        scheduleFlush(context)
    }

    /** The heard welcome seconds, as a copy. */
    @Synchronized
    fun welcomeHeardSeconds(context: Context): Set<Int> {
        load(context)
        return HashSet(welcomeHeard)
    }

    /**
     * Record a welcome second as heard, and report whether it was not heard before.
     * Seconds outside 0..86400 are refused.
     */
    @Synchronized
    fun markWelcomeSecond(context: Context, second: Int): Boolean {
        // Both ends are inclusive, so 0 and 86400 are accepted and -1 and 86401 are refused.
        if (second !in 0..86_400) return false
        load(context)
        if (!welcomeHeard.add(second)) return false
        welcomeDirty = true
        scheduleFlush(context)
        return true
    }

    /** Forgets all heard welcome seconds. */
    @Synchronized
    fun resetWelcomeHeard(context: Context) {
        load(context)
        // An empty set needs no write, so no flush is scheduled.
        if (welcomeHeard.isEmpty()) return
        welcomeHeard.clear()
        welcomeDirty = true
        scheduleFlush(context)
    }
    private var voicesDirty = false
    private var welcomeDirty = false

    /** Cancels any pending debounced write and writes now. */
    @Synchronized
    fun flush(context: Context) {
        flushJob?.cancel()
        flushJob = null
        writeNow(context)
    }

    @Synchronized
    private fun scheduleFlush(context: Context) {
        // The coroutine keeps only the application context, so a waiting write does not hold on to
        // an Activity.
        val app = context.applicationContext
        flushJob?.cancel()
        // Each change cancels the pending write and starts a new two-second wait, so a burst of
        // marks ends in one write two seconds after the last one.
        flushJob = io.launch {
            delay(FLUSH_DEBOUNCE_MS)
            writeNow(app)
        }
    }

    @Synchronized
    internal fun writeNow(context: Context) {
        if (!rowsDirty && !voicesDirty && !baselineDirty && !doneDirty && !reviewedDirty && !welcomeDirty) return
        val editor = prefs(context).edit()
        if (rowsDirty) editor.putString(KEY_ROWS, seenRows.joinToString("|"))
        if (voicesDirty) editor.putString(KEY_VOICES, playedOrder.joinToString("|"))
        if (baselineDirty) editor.putBoolean(KEY_BASELINE, true)
        if (doneDirty) editor.putString(KEY_DONE, doneOrder.joinToString("|"))
        if (reviewedDirty) editor.putLong(KEY_REVIEWED, reviewedStored)
        if (welcomeDirty) editor.putString(KEY_WELCOME, welcomeHeard.joinToString(","))
        // Flags are cleared while the lock is held and before apply(), so a mark made after this
        // call sets its flag again and gets its own write.
        rowsDirty = false
        voicesDirty = false
        baselineDirty = false
        doneDirty = false
        reviewedDirty = false
        welcomeDirty = false
        editor.apply()
    }

    /** Reset everything (baseline included) and wipe the stored preferences. */
    @Synchronized
    fun clear(context: Context) {
        // The pending write is cancelled first, so it cannot write the old sets back after the
        // wipe.
        flushJob?.cancel()
        flushJob = null
        rowsDirty = false
        voicesDirty = false
        baselineDirty = false
        doneDirty = false
        reviewedDirty = false
        welcomeDirty = false
        seenRows.clear()
        playedOrder.clear()
        playedState.clear()
        doneOrder.clear()
        doneState.clear()
        reviewedStored = 0L
        reviewedLive = -1L
        welcomeHeard.clear()
        unreadAtOpen.clear()
        askedAtOpen.clear()
        baselineDone = false
        // Marked loaded so the next call does not read the preferences again and refill the
        // cleared sets.
        loaded = true
        prefs(context).edit().clear().apply()
    }
}
