// A stand-in for the app's backend, written from the client's calls: "my holdings" (list with its
// summary, add, edit, sell, delete, the holdings limit), the corporate events found from what the user
// saved and the stand-in's capital increases (preview, apply, correct, reject, snooze, keep), and the symbol
// search over the stand-in's board.
package stubs.server

import org.json.JSONObject
import stubs.server.StandInState.Companion.TEHRAN
import stubs.server.StandInState.Companion.iso
import stubs.server.StandInState.Companion.norm

/**
 * Serves the user's own holdings, kept in User.holdings and capped at maxHoldings, and the user's
 * answers to corporate events, kept in User.events. view() prices each row by the chosen basis
 * unless the row is sold, the user has no plan, or an event is still pending for it, and page()
 * sums those rows into the summary. events() rebuilds the event list on each call, numbering
 * events by their place in the state's corporate actions. eventAction previews or applies an
 * answer through outcome() and stores each row's quantity and price from before the answer, so
 * that a later correction starts from them.
 */
private const val LOCKED_MESSAGE = "برای دیدن قیمت لحظه‌ای و سود و زیان، اشتراک لازم است."
private const val STALE = "این رویداد تغییر کرده؛ صفحه را تازه کنید"

internal fun Routes.holdingRoutes() {
    get("/api/app/my-portfolio") { c -> val u = c.user(); page(c.state, u, basisOf(c, u)) }
    post("/api/app/my-portfolio") { c ->
        val u = c.user()
        if (u.holdings.size >= c.state.maxHoldings) throw Halt(400, "«خرید من» حداکثر ${c.state.maxHoldings} ردیف دارد")
        val h = Holding(c.state.newId("h"), "", 0.0, 0.0)
        edit(h, c.body)
        u.holdings += h
        ok(obj("holding" to view(c.state, u, h, basisOf(c, u))))
    }
    put("/api/app/my-portfolio/{id}") { c ->
        val u = c.user()
        val h = find(u, c.args[0])
        edit(h, c.body)
        ok(obj("holding" to view(c.state, u, h, basisOf(c, u))))
    }
    delete("/api/app/my-portfolio/{id}") { c ->
        val u = c.user()
        u.holdings.remove(find(u, c.args[0]))
        ok(null)
    }
    post("/api/app/my-portfolio/{id}/sell") { c ->
        val u = c.user()
        val h = find(u, c.args[0])
        val b = c.body
        if (h.closed) throw Halt(400, "این ردیف قبلا فروخته شده است")
        val qty = b.num("quantity") ?: h.quantity
        if (qty <= 0 || qty > h.quantity) throw Halt(400, "تعداد فروش باید بیشتر از صفر و حداکثر ${h.quantity.toLong()} باشد")
        val price = b.num("sellPrice")?.takeIf { it > 0 } ?: throw Halt(400, "قیمت فروش را وارد کنید")
        // A part sold becomes its own closed row; the open row keeps the rest and its share of the fee.
        val sold = if (qty < h.quantity) {
            if (u.holdings.size >= c.state.maxHoldings) throw Halt(400, "«خرید من» حداکثر ${c.state.maxHoldings} ردیف دارد")
            Holding(c.state.newId("h"), h.symbol, qty, h.buyPrice).also { p ->
                p.note = h.note; p.buyDate = h.buyDate; p.feePercent = h.feePercent
                p.feeAmount = h.feeAmount?.let { it * qty / h.quantity }
                h.feeAmount = h.feeAmount?.let { it - p.feeAmount!! }
                h.quantity -= qty
                u.holdings.add(u.holdings.indexOf(h) + 1, p)
            }
        } else h
        sold.sellPrice = price
        sold.sellDate = b.num("sellDate")?.toLong() ?: System.currentTimeMillis()
        sold.sellFeePercent = b.num("sellFeePercent")
        sold.sellFeeAmount = b.num("sellFeeAmount")
        ok(obj("holdings" to u.holdings.map { view(c.state, u, it, basisOf(c, u)) }))
    }
    post("/api/app/my-portfolio/events") { c -> eventAction(c) }

    get("/api/app/symbol-search") { c ->
        c.user()
        val q = norm(c.query["q"].orEmpty())
        val hits = if (q.isEmpty()) emptyList() else c.state.stocks.values
            .mapNotNull { st ->
                val rank = when {
                    norm(st.name).startsWith(q) -> 0
                    norm(st.name).contains(q) -> 1
                    norm(st.fullName).contains(q) -> 2
                    else -> return@mapNotNull null
                }
                rank to st
            }.sortedBy { it.first }.take(20).map { listOf(it.second.name, it.second.fullName) }
        obj("success" to true, "r" to hits)
    }
}

private fun find(u: User, id: String): Holding = u.holdings.firstOrNull { it.id == id } ?: throw Halt(404, "این ردیف پیدا نشد")

/** Applies an add/edit body: keys left out stay as they are, a JSON null clears. Checked before any change. */
private fun edit(h: Holding, b: JSONObject) {
    val symbol = b.text("symbol") ?: throw Halt(400, "نماد را وارد کنید")
    val qty = b.num("quantity")?.takeIf { it > 0 } ?: throw Halt(400, "تعداد سهم باید بیشتر از صفر باشد")
    val buy = b.num("buyPrice")?.takeIf { it > 0 } ?: throw Halt(400, "قیمت خرید را وارد کنید")
    for (k in listOf("feePercent", "feeAmount", "sellPrice", "sellFeePercent", "sellFeeAmount")) {
        if ((b.num(k) ?: 0.0) < 0) throw Halt(400, "مبلغ منفی پذیرفته نیست")
    }
    h.symbol = symbol; h.quantity = qty; h.buyPrice = buy
    if (b.has("feePercent")) h.feePercent = b.num("feePercent")
    if (b.has("feeAmount")) h.feeAmount = b.num("feeAmount")
    if (b.has("note")) h.note = b.text("note")
    if (b.has("buyDate")) h.buyDate = b.num("buyDate")?.toLong()
    if (b.has("sellPrice")) h.sellPrice = b.num("sellPrice")
    if (b.has("sellDate")) h.sellDate = b.num("sellDate")?.toLong()
    if (h.sellPrice == null) h.sellDate = null else if (h.sellDate == null) h.sellDate = System.currentTimeMillis()
    if (b.has("sellFeePercent")) h.sellFeePercent = b.num("sellFeePercent")
    if (b.has("sellFeeAmount")) h.sellFeeAmount = b.num("sellFeeAmount")
}

private fun feeOf(gross: Double, amount: Double?, percent: Double?) = amount ?: percent?.let { gross * it / 100 } ?: 0.0

/** One HoldingView: cost from what was saved, value and P/L from the stand-in's price on [basis]. */
private fun view(s: StandInState, u: User, h: Holding, basis: String, pendingEvent: String? = pendingOf(s, u)[h.id]): JSONObject {
    val gross = h.quantity * h.buyPrice / 10
    val fee = feeOf(gross, h.feeAmount, h.feePercent)
    val cost = gross + fee
    val o = obj("id" to h.id, "symbol" to h.symbol, "note" to h.note, "quantity" to h.quantity, "buyPrice" to h.buyPrice,
        "effBuyPrice" to cost * 10 / h.quantity, "feePercent" to h.feePercent, "feeAmount" to h.feeAmount, "feeResolved" to fee,
        "buyDate" to h.buyDate?.let(::iso), "sellDate" to h.sellDate?.let(::iso), "sellPrice" to h.sellPrice,
        "sellFeePercent" to h.sellFeePercent, "sellFeeAmount" to h.sellFeeAmount, "closed" to h.closed, "costToman" to cost,
        "pendingEventId" to pendingEvent.takeIf { !h.closed }, "lastEventNote" to h.lastEventNote)
    val sell = h.sellPrice
    var price: Double? = null; var value: Double? = null; var today: Double? = null
    val state = when {
        sell != null -> {
            val sellGross = h.quantity * sell / 10
            price = sell; value = sellGross - feeOf(sellGross, h.sellFeeAmount, h.sellFeePercent)
            "sold" to "فروخته‌شده"
        }
        !s.hasPlan(u) -> "locked" to "قیمت برای مشترکان"
        else -> s.price(h.symbol, basis)?.let { p ->
            price = p; value = h.quantity * p / 10
            val boughtToday = s.sessionIsToday && h.buyDate?.let { s.sessionAt(it) == s.last } == true
            today = h.quantity * (p - if (boughtToday) h.buyPrice else s.yesterday(h.symbol)!!) / 10
            if (s.sessionIsToday) "live" to "قیمت امروز" else "prevSession" to "قیمت آخرین جلسه"
        } ?: ("missing" to "قیمت پیدا نشد")
    }
    // Until a pending event is answered, P/L of the row would be wrong, so none is given.
    val measured = value != null && (pendingEvent == null || h.closed)
    return o.put("price", wire(price)).put("priceState", state.first).put("priceStateLabel", state.second)
        .put("valueToman", wire(value)).put("plToman", wire(if (measured) value!! - cost else null))
        .put("plPercent", wire(if (measured) (value!! - cost) / cost else null))
        .put("todayPlToman", wire(if (measured) today else null))
}

private fun page(s: StandInState, u: User, basis: String): JSONObject {
    val locked = !s.hasPlan(u)
    val evs = events(s, u)
    val pending = pendingOf(s, u)
    val rows = u.holdings.map { view(s, u, it, basis, pending[it.id]) }
    val open = rows.filter { !it.getBoolean("closed") }
    val closed = rows.filter { it.getBoolean("closed") }
    val measured = open.filter { it.num("plToman") != null }
    val costMeasured = measured.sumOf { it.getDouble("costToman") }
    val valueOpen = measured.sumOf { it.getDouble("valueToman") }
    val unrealized = measured.sumOf { it.getDouble("plToman") }
    val realized = closed.sumOf { it.num("plToman") ?: 0.0 }
    val todays = measured.mapNotNull { it.num("todayPlToman") }
    val today = todays.sum()
    val summary = obj(
        "openCount" to open.size, "closedCount" to closed.size, "symbolCount" to open.map { norm(it.getString("symbol")) }.distinct().size,
        "costOpenToman" to open.sumOf { it.getDouble("costToman") }, "valueOpenToman" to valueOpen,
        "costUnmeasuredToman" to open.sumOf { it.getDouble("costToman") } - costMeasured,
        "unrealizedToman" to unrealized, "unrealizedPercent" to if (costMeasured > 0) unrealized / costMeasured else null,
        "realizedToman" to realized, "totalPlToman" to unrealized + realized,
        "todayPlToman" to today, "todayPlOpenToman" to today,
        "todayPlPercent" to if (todays.isNotEmpty() && valueOpen - today > 0) today / (valueOpen - today) else null,
        "upToday" to todays.count { it > 0 }, "downToday" to todays.count { it < 0 }, "haltedToday" to 0,
        "missingPrice" to open.count { it.getString("priceState") == "missing" }, "todayMeasured" to todays.size,
        "pricesLocked" to locked, "pendingEventCount" to evs.count { it.d.status == "PENDING" },
    )
    val market = obj("tradedToday" to s.sessionIsToday, "sessionIsToday" to s.sessionIsToday, "sessionDate" to s.days[s.last].toString(),
        "hasPrices" to !locked, "pricesLocked" to locked, "lockedMessage" to if (locked) LOCKED_MESSAGE else null, "asOf" to iso(System.currentTimeMillis()))
    return ok(obj("holdings" to rows, "summary" to summary, "market" to market,
        "limits" to obj("maxHoldings" to s.maxHoldings, "used" to u.holdings.size),
        "events" to evs.map { eventJson(s, it) }, "priceBasis" to basis))
}

// ── Corporate events ──

/** A capital increase met by the user's open rows of that symbol bought before it. */
private class Ev(val id: String, val ca: CorporateAction, val rows: List<Holding>, val closedRows: Int, val d: EventDecision)

private fun events(s: StandInState, u: User): List<Ev> = s.corporateActions.mapIndexedNotNull { i, ca ->
    val id = "ev${i + 1}"
    val cut = s.days[ca.session].atStartOfDay(TEHRAN).toInstant().toEpochMilli()
    val before = u.holdings.filter { norm(it.symbol) == norm(ca.symbol) && (it.buyDate ?: 0L) < cut }
    val rows = before.filter { !it.closed }
    if (rows.isEmpty() && id !in u.events) null
    else Ev(id, ca, rows, before.size - rows.size, u.events.getOrPut(id) { EventDecision() })
}

private fun pendingOf(s: StandInState, u: User): Map<String, String> =
    events(s, u).filter { it.d.status == "PENDING" }.flatMap { e -> e.rows.map { it.id to e.id } }.toMap()

private val KIND_LABELS = linkedMapOf(
    "CAPITAL_INCREASE" to "افزایش سرمایه", "CASH_DIVIDEND" to "سود نقدی", "BOTH" to "افزایش سرمایه و سود نقدی",
    "RIGHTS_PAID" to "حق تقدم (پول داده‌شده)", "RIGHTS_SOLD" to "حق تقدم (فروخته‌شده)",
)
private val NEEDS_QTY = setOf("CAPITAL_INCREASE", "BOTH", "RIGHTS_PAID")
private val CASH_IN = setOf("CASH_DIVIDEND", "BOTH", "RIGHTS_SOLD")

/** The rows' quantity and buy price the event works from: as they were before an earlier answer. */
private fun base(e: Ev): List<Triple<Holding, Double, Double>> =
    e.rows.map { h -> e.d.before[h.id]?.let { Triple(h, it.first, it.second) } ?: Triple(h, h.quantity, h.buyPrice) }

private fun eventJson(s: StandInState, e: Ev): JSONObject {
    val st = s.stock(e.ca.symbol)!!
    val anchor = st.finals[e.ca.session - 1]
    val ref = st.closes[e.ca.session]
    val rows = base(e)
    val q0 = rows.sumOf { it.second }
    val gross = rows.sumOf { it.second * it.third / 10 }
    val q1 = Math.round(q0 * (1 + e.ca.percent / 100)).toDouble()
    val pct = e.ca.percent.toLong()
    fun field(key: String, label: String, unit: String, suggested: Double?) = obj("key" to key, "label" to label, "hint" to "", "suggested" to suggested, "unit" to unit)
    val options = KIND_LABELS.map { (k, label) ->
        obj("kind" to k, "label" to label, "hint" to "", "fields" to listOfNotNull(
            if (k in NEEDS_QTY) field("newQty", "تعداد سهم بعد از رویداد", "share", q1) else null,
            if (k in CASH_IN) field("cashIn", "مبلغ نقدی دریافتی", "toman", null) else null,
            if (k == "RIGHTS_PAID") field("cashOut", "مبلغ پرداختی", "toman", null) else null,
        ))
    }
    return obj("id" to e.id, "symbol" to st.name, "session" to s.days[e.ca.session].toString(), "status" to e.d.status,
        "card" to if (e.d.status == "PENDING") "NEW" else "NONE", "revision" to e.d.revision, "collapsed" to e.d.collapsed,
        "chip" to when (e.d.status) { "APPLIED" -> "ثبت شد"; "REJECTED" -> "رد شد"; else -> if (e.d.collapsed) "منتظر پاسخ" else null },
        "needsAnswer" to (e.d.status == "PENDING"), "factor" to anchor / ref, "anchorPrice" to anchor, "refPrice" to ref,
        "suggestedPercent" to e.ca.percent, "rawPercent" to (anchor / ref - 1) * 100, "percentExact" to false,
        "q0" to q0, "q1Suggested" to q1, "buyPriceRial" to if (q0 > 0) gross * 10 / q0 else 0.0, "costToman" to gross,
        "kind" to e.d.kind, "kindLabel" to e.d.kind?.let(KIND_LABELS::get), "resultNote" to e.d.resultNote, "rights" to null,
        "text" to obj("title" to "نماد ${st.name} با قیمت جدید باز شد",
            "body" to "این نماد چند روز بسته بود و حالا با قیمت کمتری باز شده. تا وقتی تایید نکنید، سود و زیان این نماد را نشان نمی‌دهیم.",
            "guess" to "حدس ما: افزایش سرمایه $pct درصد از نوع سهم جایزه",
            "checkBroker" to "تعداد دقیق را از کارگزاری یا سامانه دارا ببینید.", "hintEstimate" to "عدد پیشنهادی تخمینی است.",
            "buttons" to JSONObject(), "unknownNote" to null),
        "options" to options)
}

/** What an answer does to the rows; [blocked] carries why it can't be applied. */
private class Outcome(val kind: String, val q0: Double, val q1: Double, val grossBefore: Double, val grossAfter: Double, val fees: Double,
                      val cash: Double, val rows: List<Triple<Holding, Double, Double>>, val blocked: String?, val warning: String?) {
    /** Each row's quantity and buy price after: shares grow by q1/q0, the cost moves by the cash. */
    fun after(r: Triple<Holding, Double, Double>) = (r.second * q1 / q0) to (r.third * (grossAfter / grossBefore) * (q0 / q1))
}

private fun outcome(s: StandInState, e: Ev, b: JSONObject): Outcome {
    val kind = b.text("kind")?.takeIf { it in KIND_LABELS } ?: throw Halt(400, "نوع رویداد را انتخاب کنید")
    val rows = base(e)
    val q0 = rows.sumOf { it.second }
    val gross = rows.sumOf { it.second * it.third / 10 }
    val fees = rows.sumOf { (h, q, bp) -> feeOf(q * bp / 10, h.feeAmount, h.feePercent) }
    val newQty = b.num("newQty"); val cashIn = b.num("cashInToman") ?: 0.0; val cashOut = b.num("cashOutToman") ?: 0.0
    val q1 = if (kind in NEEDS_QTY) newQty ?: 0.0 else q0
    val after = gross - (if (kind in CASH_IN) cashIn else 0.0) + (if (kind == "RIGHTS_PAID") cashOut else 0.0)
    val st = s.stock(e.ca.symbol)!!
    val factor = st.finals[e.ca.session - 1] / st.closes[e.ca.session]
    val blocked = when {
        q0 <= 0 -> "ردیف بازی از این نماد نمانده است"
        kind in NEEDS_QTY && q1 <= q0 -> "تعداد جدید باید بیشتر از ${q0.toLong()} باشد"
        kind in CASH_IN && cashIn <= 0 -> "مبلغ نقدی را وارد کنید"
        kind == "RIGHTS_PAID" && cashOut <= 0 -> "مبلغ پرداختی را وارد کنید"
        after <= 0 -> "مبلغ نقدی از بهای خرید بیشتر است"
        else -> null
    }
    val mismatch = kind in NEEDS_QTY && q1 > 0 && Math.abs(q1 / q0 - factor) / factor > 0.02
    return Outcome(kind, q0, q1, gross, after, fees, gross - after, rows, blocked,
        if (mismatch) "تعداد جدید با تغییر قیمت نمی‌خواند؛ با کارگزاری چک کنید." else null)
}

private fun eventAction(c: Call): JSONObject {
    val s = c.state
    val u = c.user()
    val b = c.body
    val id = b.text("eventId") ?: throw Halt(400, "رویداد مشخص نیست")
    val e = events(s, u).firstOrNull { it.id == id } ?: throw Halt(404, "رویداد پیدا نشد")
    val d = e.d
    if (b.has("revision") && b.optInt("revision") != d.revision) throw Halt(409, STALE)
    when (val action = b.text("action")) {
        "preview" -> {
            val o = outcome(s, e, b)
            return ok(obj("preview" to previewJson(s, e, o)))
        }
        "apply", "correct" -> {
            if (action == "apply" && d.status != "PENDING") throw Halt(409, STALE)
            if (action == "correct" && d.status != "APPLIED") throw Halt(409, STALE)
            val o = outcome(s, e, b)
            o.blocked?.let { throw Halt(400, it) }
            // The client's view of the rows must still hold.
            b.optJSONArray("expect")?.let { arr ->
                val seen = (0 until arr.length()).map { arr.getJSONObject(it) }.associate { it.optString("id") to it.optDouble("quantity") }
                if (seen != o.rows.associate { it.first.id to it.second }) throw Halt(409, "ردیف‌های این نماد تغییر کرده؛ دوباره پیش‌نمایش بگیرید")
            }
            if (d.before.isEmpty()) d.before = o.rows.associate { it.first.id to (it.second to it.third) }
            val note = "${KIND_LABELS[o.kind]} ثبت شد: ${o.q0.toLong()} سهم به ${o.q1.toLong()} سهم"
            o.rows.forEach { r -> val (q, bp) = o.after(r); r.first.quantity = q; r.first.buyPrice = bp; r.first.lastEventNote = note }
            d.status = "APPLIED"; d.kind = o.kind; d.resultNote = note; d.revision++
            return obj("success" to true, "message" to "ثبت شد", "warning" to o.warning, "data" to obj("note" to note, "revision" to d.revision))
        }
        "reject" -> {
            if (d.status != "PENDING") throw Halt(409, STALE)
            d.status = "REJECTED"; d.resultNote = "ثبت شد که اتفاقی نیفتاده"; d.revision++
        }
        "snooze" -> { d.collapsed = true; d.revision++ }
        // "What I registered is right": an applied answer stands as it is.
        "keep" -> { if (d.status != "APPLIED") throw Halt(409, STALE); d.revision++ }
        else -> throw Halt(400, "کار نامعتبر: $action")
    }
    return obj("success" to true, "message" to "ثبت شد", "data" to obj("note" to d.resultNote, "revision" to d.revision))
}

private fun previewJson(s: StandInState, e: Ev, o: Outcome): JSONObject {
    val before = if (o.q0 > 0) o.grossBefore * 10 / o.q0 else 0.0
    val after = if (o.q1 > 0) o.grossAfter * 10 / o.q1 else 0.0
    return obj("eventId" to e.id, "symbol" to e.ca.symbol, "session" to s.days[e.ca.session].toString(), "kind" to o.kind,
        "kindLabel" to KIND_LABELS[o.kind], "q0" to o.q0, "q1" to o.q1, "buyPriceBefore" to before, "buyPriceAfter" to after,
        "costBefore" to o.grossBefore + o.fees, "costAfter" to o.grossAfter + o.fees, "cashToman" to o.cash,
        "expect" to o.rows.map { obj("id" to it.first.id, "quantity" to it.second, "buyPrice" to it.third) },
        "lines" to listOf(
            "تعداد سهم: ${o.q0.toLong()} به ${o.q1.toLong()}",
            "میانگین قیمت خرید: ${before.toLong()} به ${after.toLong()} ریال",
            "بهای خرید: ${(o.grossBefore + o.fees).toLong()} به ${(o.grossAfter + o.fees).toLong()} تومان",
        ),
        "notes" to listOf("فقط ردیف‌های خریده‌شده پیش از ${s.days[e.ca.session]} تغییر می‌کنند."),
        "warning" to (o.blocked ?: o.warning), "blocked" to (o.blocked != null), "closedRowCount" to e.closedRows,
        "factorMismatch" to (o.warning != null))
}
