// A stand-in for the app's backend, written from the client's calls: the signals feed, quotes and
// the market cache, the manager portfolio's today summary and value history (computed from the
// posts and the stand-in's prices), and the user's basket, capital and price-basis settings.
package stubs.server

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import stubs.server.StandInState.Companion.BASKETS
import stubs.server.StandInState.Companion.BASKET_CAPITAL
import stubs.server.StandInState.Companion.TEHRAN
import stubs.server.StandInState.Companion.ms

/**
 * Serves routes that read and change shared state through Call: the feed and quotes for users with
 * a plan, market figures worked out from each stock's closes and finals lists indexed by session,
 * and the basket, capital and basis settings kept on User. The manager-portfolio figures start
 * from positions(), which keeps only BOUGHT and SOLD posts with a positive buy price and amount
 * and pins each to session indices. todaySummary groups those positions by basket against a fixed
 * capital per basket, and valueHistory runs valueAt over a range of sessions. Prices are divided
 * by 10 to meet amounts in toman.
 */
internal val BASES = setOf("close", "final")

/** The basis asked for in the query, else the user's saved one, else close. */
internal fun basisOf(c: Call, u: User): String = c.query["basis"]?.takeIf { it in BASES } ?: u.basis ?: "close"

internal fun Routes.feedRoutes() {
    get("/api/app/feed") { c ->
        val s = c.state
        val u = c.user()
        if (!s.hasPlan(u)) throw Halt(403, "برای دیدن سیگنال‌ها اشتراک فعال لازم است")
        val pub = u.phone in s.publishers
        val version = "${s.feedRevision}.${if (pub) 1 else 0}"
        if (c.query["v"] == version) obj("success" to true, "unchanged" to true)
        else obj("success" to true, "version" to version, "isPublisher" to pub,
            "user" to obj("name" to u.name, "phone" to u.phone, "isAdmin" to false),
            "items" to s.posts, "voices" to s.voices, "videos" to s.videos)
    }

    get("/api/app/quotes") { c ->
        val s = c.state
        if (!s.hasPlan(c.user())) throw Halt(403, "برای دیدن قیمت لحظه‌ای اشتراک لازم است")
        val q = c.query["s"].orEmpty().split(',').mapNotNull(s::stock).distinct()
            .map { listOf(it.name, it.closes[s.last], it.finals[s.last], it.finals[s.last - 1]) }
        obj("success" to true, "q" to q)
    }

    get("/api/market-cache/{key}") { c ->
        val s = c.state
        when (c.args[0]) {
            "stats-bar" -> ok(statsBar(s))
            "market-summary" -> ok(listOf(marketSummary(s)))
            "symbols" -> ok(s.stocks.values.map { obj("name" to it.name, "full_name" to it.fullName) })
            else -> throw Halt(404, "یافت نشد")
        }
    }

    get("/api/portfolio/today-summary") { c -> todaySummary(c.state, basisOf(c, c.user())) }
    get("/api/portfolio/value-history") { c -> c.user(); valueHistory(c) }

    get("/api/app/baskets") { c -> basketPrefs(c.user()) }
    put("/api/app/baskets") { c ->
        val u = c.user()
        val arr = c.body.optJSONArray("baskets") ?: throw Halt(400, "فهرست سبدها خالی است")
        val next = (0 until arr.length()).map { i ->
            val o = arr.optJSONObject(i) ?: throw Halt(400, "سبد نامعتبر است")
            val wire = o.optString("basket").uppercase().takeIf { it in BASKETS } ?: throw Halt(400, "سبد نامعتبر است")
            val capital = o.optLong("capital", 0L)
            if (capital < 0) throw Halt(400, "سرمایه نمی‌تواند منفی باشد")
            Triple(wire, o.optBoolean("selected", true), capital)
        }
        // Turning a basket's SMS off needs the code sent for that basket.
        val off = next.filter { (w, on, _) -> !on && u.baskets[w]?.first != false }
        if (off.isNotEmpty()) {
            val code = c.body.text("smsOffCode") ?: throw Halt(400, "برای خاموش کردن پیامک سبد، کد تأیید لازم است")
            off.forEach { (w, _, _) -> if (!c.state.checkCode("sms-off:$w", u.phone, code)) throw Halt(400, "کد واردشده درست نیست") }
        }
        next.forEach { (w, on, cap) -> u.baskets[w] = on to cap }
        u.basketsConfigured = true
        basketPrefs(u)
    }
    post("/api/app/baskets/sms-optout/request") { c ->
        val u = c.user()
        val w = c.body.text("basket")?.uppercase()?.takeIf { it in BASKETS } ?: throw Halt(400, "سبد نامعتبر است")
        if (u.baskets[w]?.first == false) throw Halt(400, "پیامک این سبد از قبل خاموش است")
        c.state.sendCode("sms-off:$w", u.phone)
        ok(obj("expiresInSeconds" to 300))
    }

    get("/api/app/capital") { c -> ok(obj("capital" to c.user().capital)) }
    put("/api/app/capital") { c ->
        val u = c.user()
        val v = c.body.num("capital") ?: throw Halt(400, "مبلغ سرمایه را وارد کنید")
        if (v < 0) throw Halt(400, "سرمایه نمی‌تواند منفی باشد")
        u.capital = v.toLong()
        ok(obj("capital" to u.capital))
    }

    get("/api/app/price-basis") { c -> ok(obj("basis" to c.user().basis)) }
    put("/api/app/price-basis") { c ->
        val u = c.user()
        u.basis = c.body.text("basis")?.lowercase()?.takeIf { it in BASES } ?: throw Halt(400, "مبنای قیمت نامعتبر است")
        ok(obj("basis" to u.basis))
    }
}

private fun basketPrefs(u: User): JSONObject {
    val rows = BASKETS.map { (w, ld) ->
        val (on, cap) = u.baskets[w] ?: (true to 0L)
        obj("basket" to w, "label" to ld.first, "description" to ld.second, "selected" to on, "capital" to cap)
    }
    val note = if (rows.none { it.getBoolean("selected") }) "هیچ سبدی روشن نیست؛ پیامک سیگنال برایتان فرستاده نمی‌شود." else ""
    return ok(obj("baskets" to rows, "configured" to u.basketsConfigured, "note" to note))
}

// ── Market figures from the stand-in's prices ──

private fun change(s: StandInState, st: Stock) = (st.closes[s.last] - st.finals[s.last - 1]) / st.finals[s.last - 1] * 100

private fun statsBar(s: StandInState): JSONObject {
    val list = s.stocks.values
    // Each symbol weighs as if the same sum was put in it at the first session.
    fun capIndex(prices: (Stock) -> Double) = 1_000_000 * list.sumOf { prices(it) / it.closes[0] } / list.size
    val now = capIndex { it.closes[s.last] }
    val prev = capIndex { it.finals[s.last - 1] }
    val equal = 500_000 * list.sumOf { it.closes[s.last] / it.finals[s.last - 1] } / list.size
    return obj(
        "index" to obj("value" to round2(now), "change_percent" to round2((now - prev) / prev * 100)),
        "index_h" to obj("value" to round2(equal), "change_percent" to round2(list.sumOf { change(s, it) } / list.size)),
    )
}

private fun marketSummary(s: StandInState): JSONObject {
    var value = 0.0; var flow = 0.0; var up = 0
    s.stocks.values.forEachIndexed { i, st ->
        val traded = 30_000_000.0 * (1 + i % 3) * st.closes[s.last]
        val ch = change(s, st)
        value += traded
        flow += traded * 0.1 * Math.signum(ch)
        if (ch > 0) up++
    }
    return obj("label" to "ص.سهامی", "trade_value" to value, "money_flow" to flow,
        "buy_power" to round2((up + 1.0) / (s.stocks.size - up + 1.0)))
}

private fun round2(v: Double) = Math.round(v * 100) / 100.0

// ── The manager portfolio: bought and sold posts ──

internal class Pos(val basket: String?, val symbol: String, val buyAt: Int, val sellAt: Int?, val buy: Double, val amount: Double, val sell: Double?) {
    val shares get() = amount / (buy / 10)
    val realized get() = sell?.let { amount * (it - buy) / buy } ?: 0.0
}

internal fun positions(s: StandInState): List<Pos> = s.posts.mapNotNull { p ->
    val status = p.optString("status")
    val buy = p.num("buyPrice") ?: return@mapNotNull null
    val amount = p.num("amount") ?: return@mapNotNull null
    if ((status != "BOUGHT" && status != "SOLD") || buy <= 0 || amount <= 0) return@mapNotNull null
    val bought = ms(p.text("buyDate")) ?: ms(p.text("createdAt")) ?: System.currentTimeMillis()
    val sold = if (status == "SOLD") ms(p.text("sellDate")) ?: System.currentTimeMillis() else null
    Pos(p.text("basket")?.uppercase(), p.optString("symbol"), s.sessionAt(bought).coerceAtLeast(0), sold?.let(s::sessionAt),
        buy, amount, if (status == "SOLD") p.num("sellPrice") ?: buy else null)
}

/** The value of [ps] started with [capital] at the close of session [i]; a symbol without prices counts at cost. */
internal fun valueAt(s: StandInState, ps: List<Pos>, capital: Double, i: Int) = capital + ps.sumOf { p ->
    when {
        p.buyAt > i -> 0.0
        p.sellAt != null && p.sellAt <= i -> p.realized
        else -> p.shares * (s.stock(p.symbol)?.closes?.get(i) ?: p.buy) / 10 - p.amount
    }
}

private fun todaySummary(s: StandInState, basis: String): JSONObject {
    val all = positions(s)
    var todayPL = 0.0; var totalPL = 0.0; var value = 0.0; var held = 0; var up = 0; var down = 0; var closedToday = 0
    val wires = (BASKETS.keys + all.mapNotNull { it.basket }).distinct()
    val baskets = wires.map { w ->
        val open = all.filter { it.basket == w && it.sell == null }
        val closed = all.filter { it.basket == w && it.sell != null }
        val invested = open.sumOf { it.amount }
        val current = open.sumOf { it.shares * (s.price(it.symbol, basis) ?: it.buy) / 10 }
        val todays = open.map { p ->
            val ref = if (p.buyAt == s.last) p.buy else s.yesterday(p.symbol) ?: p.buy
            p.shares * ((s.price(p.symbol, basis) ?: p.buy) - ref) / 10
        }
        val realized = closed.sumOf { it.realized }
        val today = todays.sum()
        val cash = BASKET_CAPITAL - invested + realized
        val total = current - invested + realized
        val bUp = todays.count { it > 0 }; val bDown = todays.count { it < 0 }; val bClosed = closed.count { it.sellAt == s.last }
        todayPL += today; totalPL += total; value += cash + current; held += open.size; up += bUp; down += bDown; closedToday += bClosed
        obj("basket" to w, "todayPL" to today, "todayPLPct" to pct(today, cash + current - today),
            "investedToman" to invested, "currentValueToman" to current, "openPL" to current - invested, "realized" to realized,
            "totalPL" to total, "totalPLPct" to pct(total, BASKET_CAPITAL), "heldCount" to open.size, "closedCount" to closed.size,
            "capital" to BASKET_CAPITAL, "cash" to cash, "upToday" to bUp, "closedToday" to bClosed, "downToday" to bDown)
    }
    return obj("success" to true, "priceBasis" to basis, "priceBasisFallback" to false,
        "todayPL" to todayPL, "todayPLPct" to pct(todayPL, value - todayPL), "totalPL" to totalPL,
        "totalPLPct" to pct(totalPL, BASKET_CAPITAL * wires.size), "portfolioValue" to value,
        "heldCount" to held, "upToday" to up, "downToday" to down, "closedToday" to closedToday,
        "frozen" to false, "marketOpen" to s.marketOpen,
        "unassignedHeldCount" to all.count { it.basket == null && it.sell == null }, "baskets" to baskets)
}

private fun pct(part: Double, whole: Double) = if (whole > 0) part / whole * 100 else 0.0

/** The value of the portfolio (or one basket) per session since its first buy, by close price. */
private fun valueHistory(c: Call): JSONObject {
    val s = c.state
    val basket = c.query["basket"]?.uppercase()?.takeIf { it.isNotBlank() }
    val ps = positions(s).filter { basket == null || it.basket == basket }
    val capital = BASKET_CAPITAL * if (basket == null) BASKETS.size else 1
    val start = ps.minOfOrNull { it.buyAt } ?: s.last
    fun value(i: Int) = valueAt(s, ps, capital, i)
    val today = LocalDate.now(TEHRAN)
    val available = s.last - start + 1
    val custom = c.query["range"] == "custom"
    val n = if (custom) c.query["days"]?.toIntOrNull()?.takeIf { it >= 1 } ?: throw Halt(400, "بازه نامعتبر است") else 0
    val trading = !custom || c.query["mode"] != "calendar"
    val from = when (c.query["range"]) {
        "day" -> s.last - 1
        "week" -> s.last - 4
        "month" -> s.last - 21
        "all", null -> start
        "custom" -> if (trading) s.last - n + 1 else s.days.indexOfFirst { !it.isBefore(today.minusDays(n.toLong())) }.let { if (it < 0) s.last + 1 else it }
        else -> throw Halt(400, "بازه نامعتبر است")
    }.coerceAtLeast(start)
    val values = (from..s.last).map { it to value(it) }
    val moves = values.zipWithNext { a, b -> b.second - a.second }
    val window = if (!custom) obj("mode" to "trading", "n" to values.size.coerceAtLeast(1), "complete" to true, "max" to available, "sessions" to values.size)
    else if (trading) obj("mode" to "trading", "n" to n, "complete" to (available >= n), "max" to available, "sessions" to values.size)
    else ChronoUnit.DAYS.between(s.days[start], today).toInt().let { max ->
        obj("mode" to "calendar", "n" to n, "complete" to (max >= n), "max" to max, "sessions" to values.size)
    }
    return obj("success" to true, "data" to obj(
        "points" to values.map { (i, v) -> obj("t" to s.sessionMs(i), "v" to v) },
        "capital" to capital, "value" to value(s.last),
        "days" to obj("up" to moves.count { it > 0 }, "down" to moves.count { it < 0 }, "flat" to moves.count { it == 0.0 }, "days" to moves.size),
        "window" to window,
    ))
}
