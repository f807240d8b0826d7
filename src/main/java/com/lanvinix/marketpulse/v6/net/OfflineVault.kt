package com.lanvinix.marketpulse.v6.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.ChartRange
import com.lanvinix.marketpulse.net.DocCache
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.net.MarketData
import com.lanvinix.marketpulse.net.MyHoldingsPage
import com.lanvinix.marketpulse.net.PurchaseOptions
import com.lanvinix.marketpulse.net.Quote
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.net.TelegramLink
import com.lanvinix.marketpulse.net.TicketSummary
import com.lanvinix.marketpulse.net.TicketThread
import com.lanvinix.marketpulse.net.ValueHistory
import com.lanvinix.marketpulse.net.parseMyHoldingsPage
import com.lanvinix.marketpulse.v6.media.SecureMedia
import com.lanvinix.marketpulse.v6.secure.SecureStore
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Encrypted, on-device store of what the app last successfully fetched, so that the screens can
 * show their last known state offline. Every cached endpoint writes its raw response here after a
 * real fetch, and the screens read their snapshot back through the typed accessors.
 *
 * ## Privacy
 *
 * Every value is sealed through [SecureStore]. Each entry is stamped with the account (the
 * signed-in phone) that wrote it: a read from a different owner misses, and [wipe] clears memory
 * and disk on logout.
 *
 * ## Reads
 *
 * After the boot [preload][boot] most reads are served from memory. A main-thread read waits for
 * the preload only up to a **shared** [MAIN_WAIT_BUDGET_MS] that the whole session spends; once
 * it is spent, every main-thread read answers from memory, the disk, or `null` without waiting.
 * Background reads wait out the preload for at most [BG_WAIT_MS].
 */
object OfflineVault {

    private const val TAG = "LanviNix"
    private const val PREFIX = "ov."

    // Portfolio bases whose pages and summaries are cached.
    private val BASES = listOf("close", "final")
    // Baskets whose value-history lines are cached.
    private val HIST_BASKETS = listOf("HIGH", "MED", "LOW")

    // Fixed-key entries (see [keyOf]); history keys are built per range.
    const val K_ACCOUNT = "account"
    private const val K_PLANS = "plans"
    private const val K_TELEGRAM = "telegram"
    private const val K_TERMS = "terms"
    private const val K_TERMS_DOC = "terms.doc"
    private const val K_CAPITAL = "capital"
    private const val K_BASKETS = "baskets"
    private const val K_TICKETS = "tickets"
    private const val K_QUOTES = "quotes"

    /** `/api/app/my-portfolio?basis=…` — the portfolio screen's blocks. */
    private fun kMy(basis: String) = "my.$basis"
    /** `/api/portfolio/today-summary?basis=…` — the portfolio screen's hero numbers. */
    private fun kToday(basis: String) = "today.$basis"
    /** `/api/portfolio/value-history?range=…&basket=…` — one chart window and line. */
    private fun kHist(range: String, basket: String) = "hist.$range.$basket"
    /** `/api/account/tickets/{id}` — one support thread. The id is sanitized and capped at 64 chars. */
    private fun kTicket(id: String) = "ticket." + id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)

    /** Every key the [boot] preload restores from disk. */
    private val preloadKeys: List<String> by lazy {
        buildList {
            add(K_ACCOUNT)
            add(K_PLANS)
            add(K_TELEGRAM)
            // The terms document (K_TERMS_DOC) is left out of the preload, so its first read goes
            // to disk.
            add(K_TERMS)
            add(K_CAPITAL)
            add(K_BASKETS)
            add(K_TICKETS)
            add(K_QUOTES)
            for (basis in BASES) {
                add(kMy(basis))
                add(kToday(basis))
            }
            for (range in ChartRange.entries) {
                for (basket in HIST_BASKETS) add(kHist(range.key, basket))
            }
        }
    }

    /** A stored read: when it was fetched, and the raw JSON body exactly as the server sent it. */
    class Entry(val savedAt: Long, val body: String)

    // key → (owner phone, stored copy): a resident entry only ever answers for the account that
    // wrote it. Cleared wholesale on wipe.
    private val mem = ConcurrentHashMap<String, Pair<String, Entry>>()

    /**
     * Per-slot parsed-object memo, so screens share one parse instead of re-parsing the body.
     * Each object is stamped with its owner; every write clears the whole memo.
     */
    private val parsed = ConcurrentHashMap<String, Pair<String, Any>>()

    /** Keys proven absent for a given owner, so we don't re-hit the disk for a known miss. */
    private val absent = ConcurrentHashMap<String, String>()

    /** Uptime stamps of the keys THIS session wrote from the wire — [isFresh]'s ledger. */
    private val fresh = ConcurrentHashMap<String, Long>()

    /**
     * A single thread runs disk writes in submission order, so the last put for a key wins on
     * disk. wipe's queued clear also runs after any writes queued before it.
     */
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "offline-vault").apply { isDaemon = true }
    }

    /** Runs callbacks on the main thread after the preload. */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var appCtx: Context? = null

    /** Counted down once the background [boot] preload has finished filling [mem]. */
    @Volatile private var preloaded: CountDownLatch? = null

    /**
     * How much the main thread may spend waiting for the preload THIS SESSION. It is a budget
     * shared by all main-thread reads, not a per-call allowance, so several cold reads cannot
     * stack into a long freeze.
     */
    private const val MAIN_WAIT_BUDGET_MS = 300L
    private const val BG_WAIT_MS = 400L
    /**
     * Only the main-thread branch of read touches this, so it needs no synchronization.
     */
    private var mainWaitLeft = MAIN_WAIT_BUDGET_MS

    /** Actions waiting for the preload; run on the main thread the moment it lands. */
    private val afterPreload = ArrayList<() -> Unit>()

    /**
     * Maps a request path to its vault key, or null if the endpoint isn't something we cache.
     * Portfolio keys need a known basis and history keys a known range; an unknown history
     * basket falls back to `HIGH`.
     */
    internal fun keyOf(path: String): String? {
        // Without a '?', the query is empty and every parameter lookup misses.
        val route = path.substringBefore('?')
        val q = path.substringAfter('?', "")
        return when (route) {
            "/api/app/my-portfolio" -> paramValue(q, "basis")?.takeIf { it in BASES }?.let(::kMy)
            "/api/portfolio/today-summary" -> paramValue(q, "basis")?.takeIf { it in BASES }?.let(::kToday)
            "/api/portfolio/value-history" -> {
                // An unknown or missing range means the response is not cached at all.
                val range = paramValue(q, "range")?.takeIf { r -> ChartRange.entries.any { it.key == r } } ?: return null
                // An unknown or missing basket is stored as HIGH, matching the default line.
                val basket = paramValue(q, "basket")?.uppercase()?.takeIf { it in HIST_BASKETS } ?: "HIGH"
                kHist(range, basket)
            }
            "/api/app/quotes" -> K_QUOTES
            "/api/account/plans" -> K_PLANS
            "/api/app/telegram" -> K_TELEGRAM
            "/api/app/terms" -> K_TERMS
            "/api/app/terms/document" -> K_TERMS_DOC
            "/api/app/capital" -> K_CAPITAL
            "/api/app/baskets" -> K_BASKETS
            "/api/account/tickets" -> K_TICKETS
            else -> {
                if (route.startsWith("/api/account/tickets/")) {
                    val id = route.removePrefix("/api/account/tickets/")
                    // Only a single path segment counts as a ticket id. Deeper routes under a
                    // ticket are not cached.
                    if (id.isNotBlank() && !id.contains('/')) kTicket(id) else null
                } else {
                    null
                }
            }
        }
    }

    /**
     * Values are not URL-decoded, the first matching parameter wins, and an empty value counts as
     * missing.
     */
    private fun paramValue(query: String, name: String): String? =
        query.split('&').firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.takeIf { it.isNotBlank() }

    /** The account a snapshot belongs to: the signed-in phone, but only while a session is open. */
    fun owner(context: Context): String? =
        Session.userPhone(context)?.takeIf { Session.isLoggedIn(context) }

    /** Whether [boot]'s background preload is still in flight. */
    val preloading: Boolean get() = (preloaded?.count ?: 0L) > 0L

    /**
     * Runs [action] on the main thread once the boot preload has filled [mem] — immediately when
     * it already has (or never was booted). Registration and the countdown serialize on
     * [afterPreload]'s monitor, so a callback is never lost.
     */
    fun whenPreloaded(action: () -> Unit) {
        val latch = preloaded
        // Checking the count and adding to the backlog happen under the same lock that boot holds
        // while counting down. This means an action cannot be added after the drain and then left
        // unrun.
        val runNow = latch == null || synchronized(afterPreload) {
            if (latch.count == 0L) {
                true
            } else {
                afterPreload.add(action)
                false
            }
        }
        // The action is posted rather than run inline, so it always runs on the main thread and
        // never inside the caller's stack.
        if (runNow) mainHandler.post { action() }
    }

    fun boot(context: Context) {
        val app = context.applicationContext
        appCtx = app
        NetStatus.start(app)
        // A second boot only refreshes the context and NetStatus. The preload runs once per
        // process.
        if (preloaded != null) return
        val latch = CountDownLatch(1)
        preloaded = latch
        Thread({
            val t0 = SystemClock.elapsedRealtime()
            try {
                val owner = owner(app)
                if (owner != null) {
                    for (key in preloadKeys) {
                        if (mem[key]?.first == owner) continue // a live write already landed — don't clobber it
                        val entry = readDisk(app, key)
                        // putIfAbsent keeps a copy that a concurrent put stored after the check
                        // above, so fresher data from the network wins over the older disk copy.
                        if (entry != null) mem.putIfAbsent(key, owner to entry) else absent[key] = owner
                    }
                    warm(app)
                }
            } catch (e: Exception) {
                Log.w(TAG, "OfflineVault preload: $e")
            } finally {
                // Count down and drain the callbacks under the same lock as registration, so a
                // concurrent [whenPreloaded] either lands in the backlog or runs immediately.
                val backlog = synchronized(afterPreload) {
                    latch.countDown()
                    afterPreload.toList().also { afterPreload.clear() }
                }
                // Callbacks are posted after the lock is released, so they never run while it is
                // held.
                for (action in backlog) mainHandler.post { action() }
            }
            Log.i(TAG, "OfflineVault: preload ${mem.size} keys in ${SystemClock.elapsedRealtime() - t0} ms")
            // Best-effort maintenance of the file caches after the preload.
            runCatching { ImageCache.migratePlain(app) }
            runCatching { DocCache.migratePlain(app) }
            // 10 * 60_000 ms is ten minutes.
            runCatching { DocCache.dropOpenCopies(app, 10 * 60_000L) }
            runCatching { ImageCache.selfCheck(app) }
            runCatching { DocCache.selfCheck(app) }
        }, "offline-preload").apply { isDaemon = true }.start()
    }

    /** Stores [body] under the vault key of [path]; paths that aren't cached are ignored. */
    fun stash(context: Context, path: String, body: String, ownerAtStart: String?) {
        val key = keyOf(path) ?: return
        put(context, key, body, ownerAtStart)
    }

    /**
     * Stores [body] under [key] for [ownerAtStart], if that account is still the signed-in one.
     * The memory copy is always replaced; the disk write is skipped when the same owner already
     * holds an identical body.
     */
    fun put(context: Context, key: String, body: String, ownerAtStart: String?) {
        // A null owner at the capture point is a logged-out request — nothing to vault.
        if (ownerAtStart == null || body.isBlank()) return
        val app = context.applicationContext
        // Another account may have signed in since the request started; its copy must not be stored.
        if (owner(app) != ownerAtStart) return
        // Uses uptime rather than wall-clock time, so a change to the device clock does not affect
        // isFresh.
        fresh[key] = SystemClock.elapsedRealtime()
        // A write invalidates every parsed object.
        parsed.clear()
        absent.remove(key)
        val prior = mem[key]
        val entry = Entry(System.currentTimeMillis(), body)
        mem[key] = ownerAtStart to entry
        // Memory is updated with the new savedAt, but an identical body for the same owner skips
        // the encrypted disk write.
        if (prior != null && prior.first == ownerAtStart && prior.second.body == body) return
        writer.execute {
            // This is checked again on the writer thread because a logout or account switch may
            // happen between queueing the write and running it.
            if (owner(app) != ownerAtStart) return@execute
            // The disk format is "<savedAt>\n<body>". readDisk splits on the first newline only,
            // so a body that contains newlines survives, e.g. "12345\n{\"a\":1}".
            SecureStore.put(app, PREFIX + key, entry.savedAt.toString() + '\n' + entry.body)
        }
    }

    /**
     * Whether [key] was written from the wire THIS session within [withinMs]. A key ending in
     * `.` matches every key it prefixes.
     */
    fun isFresh(key: String, withinMs: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        fresh[key]?.let { if (now - it <= withinMs) return true }
        // A trailing '.' acts as a prefix: "hist." is fresh if any "hist.<range>.<basket>" key was
        // written within withinMs.
        if (key.endsWith(".")) {
            return fresh.any { (k, ts) ->
                k.startsWith(key) && now - ts <= withinMs
            }
        }
        return false
    }

    /**
     * Reads a snapshot. Background reads wait briefly for the disk preload; main-thread reads
     * spend at most what is left of the shared [MAIN_WAIT_BUDGET_MS] and then miss while the
     * preload is still running.
     */
    fun read(context: Context, key: String): Entry? {
        // With no signed-in owner, even a resident entry is never returned.
        val owner = owner(context) ?: return null
        mem[key]?.let { if (it.first == owner) return it.second }
        if (absent[key] == owner) return null
        val latch = preloaded
        // The preload thread itself reads through here while warming the memo, before its own
        // latch is counted down. Without this name check each of those reads would wait on that
        // latch for the full BG_WAIT_MS.
        if (latch != null && latch.count > 0 && Thread.currentThread().name != "offline-preload") {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The budget is shared across calls. For example, with 300 ms and a first read
                // that waits 120 ms, 180 ms is left for every later main-thread read in the
                // session.
                val budget = mainWaitLeft
                if (budget > 0) {
                    val t0 = SystemClock.elapsedRealtime()
                    latch.await(budget, TimeUnit.MILLISECONDS)
                    val spent = SystemClock.elapsedRealtime() - t0
                    mainWaitLeft = (budget - spent).coerceAtLeast(0)
                    if (spent > 0) Log.i(TAG, "OfflineVault: main thread waited $spent ms for the preload ($mainWaitLeft ms of the shared budget left)")
                }
                mem[key]?.let { if (it.first == owner) return it.second }
                if (absent[key] == owner) return null
                // Budget spent and still cold → miss instantly.
                if (latch.count > 0) return null
            } else {
                // The result of the wait is ignored. If the preload is still running, the read
                // goes on to the disk itself.
                latch.await(BG_WAIT_MS, TimeUnit.MILLISECONDS)
                mem[key]?.let { if (it.first == owner) return it.second }
                if (absent[key] == owner) return null
            }
        }
        // A disk miss here is not recorded in absent, so a later read tries the disk again.
        val entry = readDisk(context, key)
        if (entry == null) return null
        mem[key] = owner to entry
        return entry
    }

    private fun readDisk(context: Context, key: String): Entry? {
        val stored = SecureStore.get(context, PREFIX + key) ?: return null
        val nl = stored.indexOf('\n')
        // A missing newline (-1) or an empty stamp (0) makes the stored value unreadable, and it
        // is treated as absent.
        if (nl <= 0) return null
        val savedAt = stored.substring(0, nl).toLongOrNull() ?: return null
        return Entry(savedAt, stored.substring(nl + 1))
    }

    private fun json(context: Context, key: String): Pair<Entry, JSONObject>? {
        val entry = read(context, key) ?: return null
        return runCatching { entry to JSONObject(entry.body) }.getOrNull()
    }

    /**
     * One shared parse per snapshot: the first caller builds the model, every later caller for
     * the SAME account reads the finished object.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> typed(context: Context, slot: String, make: () -> T?): T? {
        val owner = owner(context) ?: return null
        // A memo entry left by another account is ignored and rebuilt for the current owner.
        parsed[slot]?.let { (o, value) -> if (o == owner) return value as T }
        // A null parse is not memoized, so a missing or unparseable snapshot is retried on every
        // call.
        val value = make() ?: return null
        parsed[slot] = owner to value
        return value
    }

    /** Parses every snapshot into the [typed] memo ahead of the screens. */
    private fun warm(context: Context) {
        for (basis in Api.Basis.entries) {
            myHoldings(context, basis)
            todaySummary(context, basis)
        }
        for (range in ChartRange.entries) {
            for (basket in HIST_BASKETS) history(context, range, basket)
        }
        quotes(context)
        plans(context)
        telegram(context)
        terms(context)
        capital(context)
        baskets(context)
        tickets(context)
    }

    // ── Typed accessors the screens use ──────────────────────────────────────────────────────

    fun myHoldings(context: Context, basis: Api.Basis): MyHoldingsPage? = typed(context, "my|${basis.wire}") {
        // Exact request basis first, then the others.
        val order = listOf(basis.wire) + BASES.filterNot { it == basis.wire }
        for (b in order) {
            val body = json(context, kMy(b))?.second ?: continue
            val page = runCatching { parseMyHoldingsPage(body) }.getOrNull()
            if (page != null) return@typed page
        }
        null
    }

    /** Exact request basis first, then the others. */
    fun todaySummary(context: Context, basis: Api.Basis): Api.TodaySummary? = typed(context, "today|${basis.wire}") {
        val order = listOf(basis) + Api.Basis.entries.filterNot { it == basis }
        for (b in order) {
            val entry = read(context, kToday(b.wire)) ?: continue
            // The body is parsed with the basis it was stored under, not the one requested.
            val summary = Api.parseTodaySummary(entry.body, b) as? Api.Result.Ok ?: continue
            return@typed summary.data
        }
        null
    }

    /** The offline chart read; `null` when nothing parseable is stored. */
    fun history(context: Context, range: ChartRange, basketWire: String): ValueHistory? =
        typed(context, kHist(range.key, basketWire)) {
            val entry = read(context, kHist(range.key, basketWire)) ?: return@typed null
            runCatching { ValueHistory.parse(entry.body) }.getOrNull()
        }

    fun quotes(context: Context): Map<String, Quote>? = typed(context, "quotes") {
        val entry = read(context, K_QUOTES) ?: return@typed null
        // An empty quotes map counts as no snapshot.
        MarketData.parseQuotes(entry.body).takeIf { it.isNotEmpty() }
    }

    fun plans(context: Context): PurchaseOptions? = typed(context, K_PLANS) { plansNow(context) }

    /**
     * The plans snapshot aged by whole elapsed days since it was saved: remaining days drop
     * (never below zero) and days since expiry rise. A copy saved today returns untouched.
     */
    private fun plansNow(context: Context): PurchaseOptions? {
        val (entry, obj) = json(context, K_PLANS) ?: return null
        val options = runCatching { PurchaseOptions.parse(obj) }.getOrNull() ?: return null
        // Only whole days count. For example, a snapshot saved 2.5 days ago gives 2: daysRemaining
        // 5 becomes 3, 1 becomes 0, and expiredDaysAgo 1 becomes 3.
        val elapsedDays = ((System.currentTimeMillis() - entry.savedAt) / 86_400_000L).toInt()
        if (elapsedDays <= 0) return options
        fun left(d: Int?) = d?.minus(elapsedDays)?.coerceAtLeast(0)
        fun ago(d: Int?) = d?.plus(elapsedDays)
        return options.copy(
            swing = options.swing?.copy(daysRemaining = left(options.swing.daysRemaining), expiredDaysAgo = ago(options.swing.expiredDaysAgo)),
            daily = options.daily?.copy(daysRemaining = left(options.daily.daysRemaining), expiredDaysAgo = ago(options.daily.expiredDaysAgo), swingDaysRemaining = left(options.daily.swingDaysRemaining)),
        )
    }

    fun telegram(context: Context): TelegramLink? = typed(context, K_TELEGRAM) {
        val obj = json(context, K_TELEGRAM)?.second ?: return@typed null
        runCatching { TelegramLink.parse(obj) }.getOrNull()
    }

    fun terms(context: Context): Api.TermsStatus? = typed(context, K_TERMS) {
        val obj = json(context, K_TERMS)?.second ?: return@typed null
        runCatching { Api.parseTermsStatus(obj) }.getOrNull()
    }

    /** The agreements document. A `JSONObject`, not a [typed] parse: the screen walks it whole. */
    fun termsDocument(context: Context): JSONObject? = json(context, K_TERMS_DOC)?.second

    /** The strategy's capital, or null when the snapshot holds none. */
    fun capital(context: Context): Long? = typed(context, K_CAPITAL) {
        val obj = json(context, K_CAPITAL)?.second?.optJSONObject("data") ?: return@typed null
        // optLong returns 0 for a JSON null, so null is checked explicitly to keep "no capital"
        // distinct from zero.
        if (obj.isNull("capital")) null else obj.optLong("capital")
    }

    /** The basket preferences; an empty basket list counts as no snapshot. */
    fun baskets(context: Context): Api.BasketPrefs? = typed(context, K_BASKETS) {
        val body = json(context, K_BASKETS)?.second ?: return@typed null
        runCatching { Api.parseBasketPrefs(body) }.getOrNull()?.takeIf { it.baskets.isNotEmpty() }
    }

    fun tickets(context: Context): List<TicketSummary>? = typed(context, K_TICKETS) {
        val arr = json(context, K_TICKETS)?.second?.optJSONObject("data")
            ?.optJSONArray("tickets") ?: return@typed null
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(TicketSummary::from) }
    }

    fun ticket(context: Context, id: String): TicketThread? {
        // Ids are sanitized into the key, so ids that differ only in characters outside
        // [A-Za-z0-9_-] share one snapshot.
        val data = json(context, kTicket(id))?.second?.optJSONObject("data") ?: return null
        return runCatching { TicketThread.from(data) }.getOrNull()
    }

    /**
     * Removes every stored snapshot and the cached media. Memory is cleared synchronously; the
     * disk is cleared now and once more on the writer (only if no one has signed in since), so a
     * write queued before the wipe cannot leave a file behind.
     */
    fun wipe(context: Context) {
        val app = context.applicationContext
        mem.clear()
        parsed.clear()
        absent.clear()
        fresh.clear()
        ImageCache.dropMemory()
        // The first clear runs before wipe returns, so nothing is left on disk even if the writer
        // is slow.
        runCatching { SecureStore.clearAll(app) }
        runCatching { SecureMedia.clear(app) }
        writer.execute {
            // A login since the wipe owns the vault now — keep its files.
            runCatching { if (!Session.isLoggedIn(app)) SecureStore.clearAll(app) }
            runCatching { ImageCache.wipe(app) }
            runCatching { DocCache.wipe(app) }
        }
    }
}
