/*
 * Turns the server's JSON for the holdings page, single holdings, holding events, event previews
 * and event action results into the app's data classes. parseMyHoldingsPage is the main entry: it
 * reads the root "data" object and sends each holdings entry through parseMyHolding and each
 * events entry through parseHoldingEvent, which in turn uses the option, field, text and rights
 * parsers. Summary and market blocks are read with defaults when they are absent. The guarded
 * readers tell an absent or JSON-null key apart from a real number or string, so optional fields
 * stay null and required ones fall back to 0.0 or "". The functions hold no shared state, and none
 * of them needs to be called before another.
 */
package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.util.Jalali
import org.json.JSONArray
import org.json.JSONObject

// ── Parser ───────────────────────────────────────────────────────────────────
//
// JSONObject.optDouble returns NaN for null, absent AND non-numeric alike — we
// need to tell "missing" apart from "present but not a number", so every reader
// is a guarded has/isNull + double-check, NOT a bare optDouble. Going through
// opt* also keeps the parser crash-free against any stray shape (a string where
// a number is expected, an array, a nested object) — it just reads "absent".

private fun JSONObject.dblOrNull(key: String): Double? {
    // An absent key or a JSON null returns null here, before optDouble is reached, so these cases
    // never turn into a number.
    if (!has(key) || isNull(key)) return null
    // The NaN fallback marks a value that optDouble cannot read as a number, so the next line can
    // treat it like a missing value.
    val v = optDouble(key, Double.NaN)
    // NaN and both infinities read as null, so callers never get a non-finite Double from this
    // reader.
    return if (v.isNaN() || v.isInfinite()) null else v
}

/**
 * This is for fields that cannot be null. A missing or unreadable "quantity" becomes 0.0 instead
 * of null.
 */
private fun JSONObject.dbl(key: String): Double = dblOrNull(key) ?: 0.0

/**
 * A blank string also reads as null. For example, a "note" of "   " gives null, not a string of
 * spaces.
 */
private fun JSONObject.strOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key, "").ifBlank { null }

/**
 * Only an absent key or JSON null gives null. Any other value goes through optBoolean with a false
 * fallback.
 */
private fun JSONObject.boolOrNull(key: String): Boolean? =
    if (!has(key) || isNull(key)) null else optBoolean(key, false)

/** Parse one wire HoldingView. Required identity defaults to "" (the caller's
 *  id-blank guard skips a broken row); other non-null fields default to 0/false. */
fun parseMyHolding(o: JSONObject): MyHolding = MyHolding(
    id = o.optString("id", ""),
    symbol = o.optString("symbol", ""),
    note = o.strOrNull("note"),
    quantity = o.dbl("quantity"),
    buyPrice = o.dbl("buyPrice"),
    effBuyPrice = o.dblOrNull("effBuyPrice"),
    feePercent = o.dblOrNull("feePercent"),
    feeAmount = o.dblOrNull("feeAmount"),
    feeResolved = o.dbl("feeResolved"),
    buyDate = o.strOrNull("buyDate"),
    buyDateMs = Jalali.epochOfIso(o.strOrNull("buyDate")),
    sellDate = o.strOrNull("sellDate"),
    sellPrice = o.dblOrNull("sellPrice"),
    sellFeePercent = o.dblOrNull("sellFeePercent"),
    sellFeeAmount = o.dblOrNull("sellFeeAmount"),
    sellFeeResolved = o.dbl("sellFeeResolved"),
    closed = o.optBoolean("closed", false),
    costToman = o.dbl("costToman"),
    price = o.dblOrNull("price"),
    priceState = PriceState.of(o.optString("priceState", "")),
    priceStateLabel = o.optString("priceStateLabel", ""),
    valueToman = o.dblOrNull("valueToman"),
    plToman = o.dblOrNull("plToman"),
    plPercent = o.dblOrNull("plPercent"),
    todayPlToman = o.dblOrNull("todayPlToman"),
    // the two event-state fields: absent, null or blank all read as null
    pendingEventId = o.strOrNull("pendingEventId"),
    lastEventNote = o.strOrNull("lastEventNote"),
)

/**
 * A missing summary object is swapped for an empty one, so every count reads 0, every amount 0.0,
 * and the two percentages null.
 */
private fun parseSummary(o: JSONObject?): MyHoldingsSummary {
    val s = o ?: JSONObject()
    return MyHoldingsSummary(
        openCount = s.optInt("openCount", 0),
        closedCount = s.optInt("closedCount", 0),
        symbolCount = s.optInt("symbolCount", 0),
        costOpenToman = s.dbl("costOpenToman"),
        valueOpenToman = s.dbl("valueOpenToman"),
        costUnmeasuredToman = s.dbl("costUnmeasuredToman"),
        unrealizedToman = s.dbl("unrealizedToman"),
        unrealizedPercent = s.dblOrNull("unrealizedPercent"),
        realizedToman = s.dbl("realizedToman"),
        totalPlToman = s.dbl("totalPlToman"),
        todayPlToman = s.dbl("todayPlToman"),
        todayPlOpenToman = s.dbl("todayPlOpenToman"),
        todayPlPercent = s.dblOrNull("todayPlPercent"),
        upToday = s.optInt("upToday", 0),
        downToday = s.optInt("downToday", 0),
        haltedToday = s.optInt("haltedToday", 0),
        missingPrice = s.optInt("missingPrice", 0),
        todayMeasured = s.optInt("todayMeasured", 0),
        pricesLocked = s.optBoolean("pricesLocked", false),
        // pending event count; absent = 0
        pendingEventCount = s.optInt("pendingEventCount", 0),
    )
}

/**
 * A missing market object still yields a value. tradedToday and sessionIsToday come out null
 * ("didn't say"), while the other Booleans default to false.
 */
private fun parseMarket(o: JSONObject?): MyHoldingsMarket {
    val m = o ?: JSONObject()
    return MyHoldingsMarket(
        tradedToday = m.boolOrNull("tradedToday"),
        sessionIsToday = m.boolOrNull("sessionIsToday"),
        sessionDate = m.optString("sessionDate", ""),
        hasPrices = m.optBoolean("hasPrices", false),
        pricesLocked = m.optBoolean("pricesLocked", false),
        lockedMessage = m.strOrNull("lockedMessage"),
        asOf = m.optString("asOf", ""),
    )
}

/**
 * If "data" is missing, the result is an empty page with default summary, market and limits,
 * rather than an error.
 */
fun parseMyHoldingsPage(root: JSONObject): MyHoldingsPage {
    val d = root.optJSONObject("data") ?: JSONObject()
    val arr = d.optJSONArray("holdings")
    // The capacity comes from the array length, or 0 when "holdings" is absent or is not an array.
    val holdings = ArrayList<MyHolding>(arr?.length() ?: 0)
    if (arr != null) for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped through continue and never reach
        // parseMyHolding.
        val h = arr.optJSONObject(i)?.let { parseMyHolding(it) } ?: continue
        // Drop rows without an id.
        if (h.id.isNotBlank()) holdings.add(h)
    }
    // limits may be null. The defaults used for it are applied when the page is built below.
    val limits = d.optJSONObject("limits")
    // pending/recent events ride next to holdings — absent field = no events
    val evArr = d.optJSONArray("events")
    val events = ArrayList<HoldingEvent>(evArr?.length() ?: 0)
    if (evArr != null) for (i in 0 until evArr.length()) {
        // Event entries that are not objects are skipped the same way as holding rows.
        val ev = evArr.optJSONObject(i)?.let { parseHoldingEvent(it) } ?: continue
        // An event must have both a non-blank id and a non-blank symbol. An event with an id but
        // an empty symbol is dropped.
        if (ev.id.isNotBlank() && ev.symbol.isNotBlank()) events.add(ev)
    }
    // With no "limits" block and three kept holdings, maxHoldings is 200 and used is 3. The count
    // used is the rows kept after the id filter, not the raw array length.
    return MyHoldingsPage(
        holdings = holdings,
        summary = parseSummary(d.optJSONObject("summary")),
        market = parseMarket(d.optJSONObject("market")),
        maxHoldings = limits?.optInt("maxHoldings", 200) ?: 200,
        used = limits?.optInt("used", holdings.size) ?: holdings.size,
        events = events,
        priceBasis = Api.Basis.from(d.optString("priceBasis")),
    )
}

/**
 * NaN and ±Infinity become 0.0. For example, (1.0 / 0.0).evSafe() is 0.0 and 12.5.evSafe() is 12.5.
 */
fun Double.evSafe(): Double = if (isFinite()) this else 0.0

// ── Event parsers ───────────────────────────────────────────────────

/** Absent or null key → "". */
private fun JSONObject.strOrEmpty(key: String): String = strOrNull(key) ?: ""

/**
 * A null array gives an empty list. JSON null and blank entries are skipped, so ["a", null, " "]
 * becomes ["a"].
 */
private fun JSONArray?.strList(): List<String> {
    if (this == null) return emptyList()
    val out = ArrayList<String>(length())
    for (i in 0 until length()) {
        if (isNull(i)) continue
        val s = optString(i, "")
        if (s.isNotBlank()) out.add(s)
    }
    return out
}

/**
 * A missing key reads as "". It then fails the whitelist below and the field is dropped.
 */
private fun parseEventField(o: JSONObject): HoldingEventField? {
    val key = o.strOrEmpty("key").trim()
    // Only the keys newQty, cashIn and cashOut are accepted, after trimming, so " cashIn " passes.
    // Any other key returns null, and parseEventOption then skips that field.
    if (key != "newQty" && key != "cashIn" && key != "cashOut") return null
    return HoldingEventField(
        key = key,
        label = o.strOrEmpty("label"),
        hint = o.strOrEmpty("hint"),
        suggested = o.dblOrNull("suggested"),
        unit = if (o.strOrEmpty("unit") == "toman") "toman" else "share",
    )
}

/**
 * Returning null drops the whole option from the event. This happens whenever HoldingEventKind.of
 * cannot map the "kind" string.
 */
private fun parseEventOption(o: JSONObject): HoldingEventOption? {
    val kind = HoldingEventKind.of(o.strOrNull("kind")) ?: return null
    val arr = o.optJSONArray("fields")
    val fields = ArrayList<HoldingEventField>(arr?.length() ?: 0)
    // Fields that are not objects, or that parseEventField rejects, are left out. Their order
    // otherwise follows the wire array.
    if (arr != null) for (i in 0 until arr.length()) {
        val f = arr.optJSONObject(i)?.let { parseEventField(it) } ?: continue
        fields.add(f)
    }
    return HoldingEventOption(
        kind = kind,
        label = o.strOrEmpty("label"),
        hint = o.strOrEmpty("hint"),
        fields = fields,
    )
}

/**
 * A missing text object becomes an empty one, so title, body, checkBroker and hintEstimate are ""
 * and guess and unknownNote are null.
 */
private fun parseEventText(o: JSONObject?): HoldingEventText {
    val t = o ?: JSONObject()
    val buttons = t.optJSONObject("buttons")
    val map = HashMap<String, String>()
    if (buttons != null) {
        val keys = buttons.keys()
        // Each button key is kept only when its value is a non-blank string. Null or blank labels
        // never enter the map.
        while (keys.hasNext()) {
            val k = keys.next()
            buttons.strOrNull(k)?.let { map[k] = it }
        }
    }
    return HoldingEventText(
        title = t.strOrEmpty("title"),
        body = t.strOrEmpty("body"),
        guess = t.strOrNull("guess"),
        checkBroker = t.strOrEmpty("checkBroker"),
        hintEstimate = t.strOrEmpty("hintEstimate"),
        buttons = map,
        unknownNote = t.strOrNull("unknownNote"),
    )
}

/**
 * Unlike text, missing rights stay null. Each rights field can also be null on its own.
 */
private fun parseEventRights(o: JSONObject?): HoldingEventRights? {
    if (o == null) return null
    return HoldingEventRights(
        symbol = o.strOrNull("symbol"),
        seenDate = o.strOrNull("seenDate"),
        percent = o.dblOrNull("percent"),
        rightValueRial = o.dblOrNull("rightValueRial"),
        estCashOutToman = o.dblOrNull("estCashOutToman"),
        estCashInToman = o.dblOrNull("estCashInToman"),
        estNewQty = o.dblOrNull("estNewQty"),
    )
}

/** Parse one wire HoldingEventView. Any status other than APPLIED or REJECTED
 *  reads as PENDING. */
fun parseHoldingEvent(o: JSONObject): HoldingEvent {
    // The comparison is exact and case-sensitive after trimming. So "applied" or an absent status
    // both become PENDING, while " APPLIED " stays APPLIED.
    val rawStatus = o.strOrEmpty("status").trim()
    val status = if (rawStatus != "APPLIED" && rawStatus != "REJECTED") "PENDING" else rawStatus
    val rawOpts = o.optJSONArray("options")
    val options = ArrayList<HoldingEventOption>(rawOpts?.length() ?: 0)
    // Non-object entries and options with an unknown kind are skipped. The other options keep
    // their wire order.
    if (rawOpts != null) for (i in 0 until rawOpts.length()) {
        rawOpts.optJSONObject(i)?.let { parseEventOption(it) }?.let { options.add(it) }
    }
    // revision is null only when the key is absent or JSON null. A present but non-numeric value
    // reads as 0. kind comes from the wire key "kind".
    return HoldingEvent(
        id = o.strOrEmpty("id"),
        symbol = o.strOrEmpty("symbol"),
        session = o.strOrEmpty("session"),
        status = status,
        card = HoldingEventCardKind.of(o.strOrNull("card")),
        revision = if (o.has("revision") && !o.isNull("revision")) o.optInt("revision", 0) else null,
        collapsed = o.optBoolean("collapsed", false),
        chip = o.strOrNull("chip"),
        needsAnswer = o.optBoolean("needsAnswer", false),
        factor = o.dbl("factor"),
        anchorPrice = o.dbl("anchorPrice"),
        refPrice = o.dbl("refPrice"),
        suggestedPercent = o.dblOrNull("suggestedPercent"),
        rawPercent = o.dblOrNull("rawPercent"),
        percentExact = o.optBoolean("percentExact", false),
        q0 = o.dbl("q0"),
        q1Suggested = o.dblOrNull("q1Suggested"),
        buyPriceRial = o.dbl("buyPriceRial"),
        costToman = o.dbl("costToman"),
        kind = HoldingEventKind.of(o.strOrNull("kind")),
        kindLabel = o.strOrNull("kindLabel"),
        resultNote = o.strOrNull("resultNote"),
        rights = parseEventRights(o.optJSONObject("rights")),
        text = parseEventText(o.optJSONObject("text")),
        options = options,
    )
}

/**
 * A null array gives an empty list. Each kept row defaults quantity and buyPrice to 0.0 when they
 * are missing.
 */
private fun parseExpectRows(arr: JSONArray?): List<HoldingEventExpectRow> {
    if (arr == null) return emptyList()
    val out = ArrayList<HoldingEventExpectRow>(arr.length())
    for (i in 0 until arr.length()) {
        val r = arr.optJSONObject(i) ?: continue
        val id = r.strOrEmpty("id")
        // Rows whose id is absent or blank are skipped.
        if (id.isBlank()) continue
        out.add(HoldingEventExpectRow(id = id, quantity = r.dbl("quantity"), buyPrice = r.dbl("buyPrice")))
    }
    return out
}

/** Preview payload; the warning falls back to the root's. Null when data or
 *  preview is missing. */
fun parseHoldingEventPreview(root: JSONObject): HoldingEventPreview? {
    // A missing "data" or "preview" object gives null. Every other missing field gets a default,
    // with warning falling back to the root-level warning.
    val d = root.optJSONObject("data") ?: return null
    val p = d.optJSONObject("preview") ?: return null
    return HoldingEventPreview(
        eventId = p.strOrEmpty("eventId"),
        symbol = p.strOrEmpty("symbol"),
        session = p.strOrEmpty("session"),
        kind = HoldingEventKind.of(p.strOrNull("kind")),
        kindLabel = p.strOrEmpty("kindLabel"),
        q0 = p.dbl("q0"),
        q1 = p.dbl("q1"),
        buyPriceBefore = p.dbl("buyPriceBefore"),
        buyPriceAfter = p.dbl("buyPriceAfter"),
        costBefore = p.dbl("costBefore"),
        costAfter = p.dbl("costAfter"),
        cashToman = p.dbl("cashToman"),
        expect = parseExpectRows(p.optJSONArray("expect")),
        lines = p.optJSONArray("lines").strList(),
        notes = p.optJSONArray("notes").strList(),
        warning = p.strOrNull("warning") ?: root.strOrNull("warning"),
        blocked = p.optBoolean("blocked", false),
        closedRowCount = p.optInt("closedRowCount", 0),
        factorMismatch = p.optBoolean("factorMismatch", false),
    )
}

/** Event action result: message and warning from the root, note + revision
 *  from data. */
fun parseHoldingEventAction(root: JSONObject): HoldingEventActionResult {
    // When "data" is absent, note and revision are null, while message and warning are still read
    // from the root.
    val d = root.optJSONObject("data")
    return HoldingEventActionResult(
        message = root.strOrNull("message"),
        note = d?.strOrNull("note"),
        warning = root.strOrNull("warning"),
        revision = if (d != null && d.has("revision") && !d.isNull("revision")) d.optInt("revision", 0) else null,
    )
}
