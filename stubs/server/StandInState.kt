// A stand-in for the app's backend, written from the client's calls: the state it keeps in memory
// (users, sign-in sessions, OTP codes, what each user saved), the test switches, and its own seed
// market data (a few symbols with a year of prices, the manager's signal posts) that answers are
// computed from.
package stubs.server

import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.roundToLong
import org.json.JSONObject

/** What `GET /api/app-version` answers: nothing, a dismissable notice, or a block. */
enum class VersionGate { NONE, NOTICE, BLOCK }

class User(var phone: String, var name: String) {
    /** Stays the same when the phone changes. */
    val id = "u$phone"
    var email: String? = null
    var avatar: String? = null
    /** `YYYY-MM-DD`. */
    var birthDate: String? = null
    /** `/api/user-data` values by key. */
    val userData = HashMap<String, JSONObject>()
    var termsAcceptedAt: Long? = null
    var welcomeConfirmed = false
    var capital: Long? = null
    var basis: String? = null
    /** Basket wire → (SMS on, capital). */
    val baskets = LinkedHashMap<String, Pair<Boolean, Long>>()
    var basketsConfigured = false
    val holdings = ArrayList<Holding>()
    /** Holding-event id → the user's answer. */
    val events = HashMap<String, EventDecision>()
    val dismissed = HashSet<String>()
    /** Push token → `{token, appVersion, appVersionCode}`. */
    val deviceTokens = LinkedHashMap<String, JSONObject>()
    /** The catch-up cursor (epoch ms): posts after it are "what you missed". */
    var catchupUpTo = System.currentTimeMillis()
    internal val tickets = ArrayList<Ticket>()
    /** The saved Telegram bot token and the messages queued for it. */
    var botToken: String? = null
    var botQueued = 0
    /** Notify setting → when turning it off was confirmed by code. */
    val notifyOff = HashMap<String, Long>()
    /** Push deliveries (`p:…`/`c:…`) the device acknowledged. */
    val acked = HashSet<String>()
}

/** One row of "my holdings"; prices in rial, fee amounts in toman, dates in epoch ms. */
class Holding(val id: String, var symbol: String, var quantity: Double, var buyPrice: Double) {
    var feePercent: Double? = null
    var feeAmount: Double? = null
    var note: String? = null
    var buyDate: Long? = null
    var sellPrice: Double? = null
    var sellDate: Long? = null
    var sellFeePercent: Double? = null
    var sellFeeAmount: Double? = null
    var lastEventNote: String? = null
    val closed: Boolean get() = sellPrice != null
}

/** A user's answer to a holding event; [before] keeps each row's quantity and buy price to undo it. */
class EventDecision {
    var status = "PENDING"
    var revision = 1
    var collapsed = false
    var kind: String? = null
    var resultNote: String? = null
    var before: Map<String, Pair<Double, Double>> = emptyMap()
}

/** A symbol with its close and final price per session (rial), oldest first. */
class Stock(val name: String, val fullName: String, val closes: MutableList<Double>, val finals: MutableList<Double>)

/** A capital increase: [symbol] reopened at session index [session] after raising capital by [percent]. */
class CorporateAction(val symbol: String, val session: Int, val percent: Double)

class StandInState {
    // ── Test switches ──
    @Volatile var versionGate = VersionGate.NONE
    /** Sent as `edgeIps` with the app version when set. */
    @Volatile var edgeIps: List<String>? = null
    @Volatile var latestVersionName = "9.0.0"
    @Volatile var termsRequired = false
    @Volatile var welcomeVoiceRequired = false
    /** One popup in its wire form (`{id, title, body, blocks:[…], …}`), served until the user dismisses it. */
    @Volatile var announcement: JSONObject? = null
    /** When on, posts published after a user's catch-up cursor come as a catch-up card. */
    @Volatile var catchupCards = false
    /** The UI config served top level (`theme{fontScale, dims, dark, light}`, `slots`). */
    @Volatile var uiConfig = JSONObject().put("theme", JSONObject()).put("slots", JSONObject())
    @Volatile var maxHoldings = 200
    /** Offline: every connection is dropped unanswered. */
    @Volatile var down = false

    // ── Users, sessions, codes ──
    val users = LinkedHashMap<String, User>()
    /** auth-token → phone. */
    val sessions = HashMap<String, String>()
    /** Phone → plan id. Only tests set these. */
    val plans = HashMap<String, String>()
    /** Phone → when its plan was last set (kept after it is taken away: the plan's history). */
    val planSince = HashMap<String, Long>()
    val publishers = HashSet<String>()
    private val codes = HashMap<String, Pair<String, Long>>()
    private val lastCodes = HashMap<String, String>()
    private val random = SecureRandom()
    private var seq = 0

    fun newId(prefix: String): String = prefix + (++seq)
    fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Makes a random 5-digit code for [purpose] sent to [key], logs it and returns it. */
    fun sendCode(purpose: String, key: String): String {
        val code = (10000 + random.nextInt(90000)).toString()
        codes["$purpose|$key"] = code to System.currentTimeMillis() + CODE_TTL_MS
        lastCodes[key] = code
        println("stand-in SMS to $key ($purpose): $code")
        return code
    }

    /** True when [code] is the live code for [purpose]/[key]; it is used up then unless [use] is false. */
    fun checkCode(purpose: String, key: String, code: String?, use: Boolean = true): Boolean {
        val (want, until) = codes["$purpose|$key"] ?: return false
        if (code?.trim() != want || System.currentTimeMillis() > until) return false
        if (use) codes.remove("$purpose|$key")
        return true
    }

    fun hasCode(purpose: String, key: String): Boolean = codes.containsKey("$purpose|$key")

    @Synchronized fun lastCode(key: String): String? = lastCodes[key]
    @Synchronized fun setPlan(phone: String, planId: String?) { if (planId == null) plans.remove(phone) else { plans[phone] = planId; planSince[phone] = System.currentTimeMillis() } }
    @Synchronized fun publisher(phone: String, on: Boolean) { if (on) publishers += phone else publishers -= phone }

    /** A plan that opens the app (the swing plans) lets the user see signals and live prices. */
    fun hasPlan(user: User): Boolean = plans[user.phone] in SWING_PLANS

    // ── Market data ──
    /** Trading sessions (Saturday to Wednesday), oldest first; the last is today's or the latest. */
    val days: List<LocalDate> = generateSequence(LocalDate.now(TEHRAN)) { it.minusDays(1) }
        .filter { it.dayOfWeek != DayOfWeek.THURSDAY && it.dayOfWeek != DayOfWeek.FRIDAY }
        .take(SESSIONS).toList().reversed()
    val last: Int get() = days.size - 1

    val stocks = LinkedHashMap<String, Stock>()
    val corporateActions = ArrayList<CorporateAction>()

    init {
        SEED.forEach { (name, full, price) -> stocks[norm(name)] = walk(name, full, price) }
        corporateActions += CorporateAction("خساپا", last - 8, 50.0)
        corporateActions.forEach { ca ->
            val s = stocks.getValue(norm(ca.symbol))
            // Closed for six sessions before it reopened; earlier prices were before the raise.
            for (i in ca.session - 6 until ca.session) { s.closes[i] = s.closes[ca.session]; s.finals[i] = s.finals[ca.session] }
            for (i in 0 until ca.session) { s.closes[i] = (s.closes[i] * (1 + ca.percent / 100)).roundToLong().toDouble(); s.finals[i] = (s.finals[i] * (1 + ca.percent / 100)).roundToLong().toDouble() }
        }
    }

    fun stock(symbol: String?): Stock? = symbol?.let { stocks[norm(it)] }

    /** Today's price of [symbol] on [basis] ("close" or "final"), or null for an unknown symbol. */
    fun price(symbol: String?, basis: String): Double? = stock(symbol)?.let { if (basis == "final") it.finals[last] else it.closes[last] }

    /** Yesterday's final price, today's reference. */
    fun yesterday(symbol: String?): Double? = stock(symbol)?.finals?.get(last - 1)

    /** Moves today's prices of [symbol]. */
    @Synchronized fun setPrice(symbol: String, close: Double, final: Double = close) {
        val s = stock(symbol) ?: error("unknown symbol $symbol")
        s.closes[last] = close; s.finals[last] = final
    }

    /** Midday of session [i] in epoch ms. */
    fun sessionMs(i: Int): Long = days[i].atTime(12, 30).atZone(TEHRAN).toInstant().toEpochMilli()

    /** The index of the session on or before [ms], or -1 before the first. */
    fun sessionAt(ms: Long): Int {
        val d = Instant.ofEpochMilli(ms).atZone(TEHRAN).toLocalDate()
        return days.indexOfLast { !it.isAfter(d) }
    }

    val sessionIsToday: Boolean get() = days[last] == LocalDate.now(TEHRAN)
    val marketOpen: Boolean get() = sessionIsToday && LocalTime.now(TEHRAN).let { it >= LocalTime.of(9, 0) && it < LocalTime.of(12, 30) }

    // ── The manager's signal posts (the feed) ──
    /** Feed items in their wire form; publishing writes here. Bump [feedRevision] on a change. */
    val posts = ArrayList<JSONObject>()
    val voices = ArrayList<JSONObject>()
    val videos = ArrayList<JSONObject>()
    var feedRevision = 1

    init {
        post("فولاد", "BOUGHT", "LOW", last - 20, 150_000_000.0, weight = 15.0)
        post("شپنا", "BOUGHT", "MED", last - 12, 100_000_000.0, weight = 10.0)
        post("وبملت", "BOUGHT", "HIGH", last - 5, 80_000_000.0, weight = 8.0)
        post("فملی", "SOLD", "LOW", last - 40, 120_000_000.0, sellAt = last - 10)
        post("خودرو", "WATCHLIST", "HIGH", last - 3, null, stage = "NEAR_BUY")
        post("شستا", "WATCHLIST", "MED", last - 2, null)
        voices += obj("id", "v1", "text", "بازار امروز با احتیاط معامله شد؛ تا روشن شدن روند شتاب نکنید.",
            "createdAt", iso(sessionMs(last - 1)), "imagePaths", emptyList<String>(), "files", emptyList<String>())
    }

    // ── Publishing ──
    /** Uploaded and generated files by path (`/uploads/…`), served back with Range. */
    internal val files = HashMap<String, Bytes>()
    /** Chat profiles of the system chats by key (`sys-signals`, …). */
    internal val profiles = HashMap<String, ChatProfile>()
    /** Pinned row keys per system chat. */
    val sysPins = LinkedHashMap<String, MutableList<String>>()
    /** The trade batch: what was published since the last send or discard, and its key. */
    val batch = ArrayList<String>()
    var batchKey: String? = null

    // ── Videos and tutorials ──
    /** The VIP and daily videos (`category`), `publishedAt` in epoch ms. */
    val clips = ArrayList<JSONObject>()
    val tutorials = ArrayList<JSONObject>()

    init { seedMedia(this) }

    // ── Stories ──
    internal val stories = ArrayList<Story>()

    // ── Server channels ──
    internal val channels = ArrayList<Channel>()

    init { seedChannels(this) }

    private fun post(symbol: String, status: String, basket: String, at: Int, amount: Double?, sellAt: Int? = null, weight: Double? = null, stage: String? = null) {
        val s = stock(symbol)!!
        val o = obj("id", "p${posts.size + 1}", "symbol", symbol, "status", status, "basket", basket,
            "note", "تحلیل $symbol در سبد ${BASKETS.getValue(basket).first}", "createdAt", iso(sessionMs(at) - 9_000_000))
        if (status != "WATCHLIST") o.put("buyPrice", s.finals[at]).put("amount", amount).put("buyDate", iso(sessionMs(at) - 9_000_000)).put("weightPercent", weight)
        else o.put("entryLow", s.closes[last] * 0.97).put("entryHigh", s.closes[last] * 1.01).put("watchStage", stage ?: JSONObject.NULL)
        if (sellAt != null) o.put("sellPrice", s.finals[sellAt]).put("sellDate", iso(sessionMs(sellAt) - 9_000_000)).put("soldPercent", 100.0)
        val at2 = o.optString("sellDate").ifEmpty { o.getString("createdAt") }
        o.put("updatedAt", at2).put("publishedAt", at2).put("actionAt", at2)
        posts += o
    }

    private fun obj(vararg kv: Any?): JSONObject = JSONObject().apply { for (i in kv.indices step 2) put(kv[i] as String, wire(kv[i + 1])) }

    private fun walk(name: String, full: String, price: Double): Stock {
        val rnd = java.util.Random(name.hashCode().toLong())
        val closes = DoubleArray(SESSIONS)
        closes[SESSIONS - 1] = price
        for (i in SESSIONS - 2 downTo 0) closes[i] = (closes[i + 1] / (1 + rnd.nextDouble() * 0.05 - 0.024)).roundToLong().toDouble()
        val finals = closes.map { (it * (1 + rnd.nextDouble() * 0.01 - 0.005)).roundToLong().toDouble() }
        return Stock(name, full, closes.toMutableList(), finals.toMutableList())
    }

    companion object {
        val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")
        const val SESSIONS = 260
        const val CODE_TTL_MS = 300_000L
        val SWING_PLANS = setOf("SwingVIP", "SwingUpgrade")
        /** Basket wire → (label, description), and the manager's capital per basket (toman). */
        val BASKETS = linkedMapOf(
            "LOW" to ("ریسک کم" to "تنوع زیاد + درصد قابل توجه در بازارهای موازی دیگر"),
            "MED" to ("ریسک متوسط" to "تنوع متوسط + بازارهای موازی"),
            "HIGH" to ("ریسک زیاد" to "تنوع کم در سبد"),
        )
        const val BASKET_CAPITAL = 1_000_000_000.0
        private val SEED = listOf(
            Triple("فولاد", "فولاد مبارکه اصفهان", 5_420.0),
            Triple("شپنا", "پالایش نفت اصفهان", 7_150.0),
            Triple("خودرو", "ایران خودرو", 2_380.0),
            Triple("فملی", "ملی صنایع مس ایران", 6_030.0),
            Triple("وبملت", "بانک ملت", 3_270.0),
            Triple("شستا", "سرمایه گذاری تامین اجتماعی", 1_140.0),
            Triple("خساپا", "سایپا", 1_960.0),
            Triple("کگل", "معدنی و صنعتی گل گهر", 9_880.0),
        )

        /** The client's symbol key: Arabic ي/ك as Persian, no spaces. */
        fun norm(s: String): String = s.trim().replace("ي", "ی").replace("ك", "ک").replace(Regex("\\s+"), "")

        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
        fun ms(iso: String?): Long? = iso?.takeIf { it.isNotBlank() && it != "null" }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
    }
}
