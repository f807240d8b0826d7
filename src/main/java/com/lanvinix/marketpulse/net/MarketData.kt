package com.lanvinix.marketpulse.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Market quotes and the market snapshot, read through [Api]. */
object MarketData {

    /**
     * Quotes for the given tickers via [Api.quotes], keyed by [normalize]d
     * ticker so it joins regardless of ي/ك variants. Any error returns an
     * empty map.
     */
    suspend fun quotes(context: Context, symbols: Collection<String>): Map<String, Quote> {
        // An empty list after trimming and deduplication skips the request.
        val list = symbols.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (list.isEmpty()) return emptyMap()
        return when (val r = Api.quotes(context, list)) {
            is Api.Result.Ok -> parseQuotes(r.data)
            else -> emptyMap()
        }
    }

    /**
     * Any parse error drops rows already read and returns an empty map.
     */
    internal fun parseQuotes(raw: String): Map<String, Quote> = try {
        val out = mutableMapOf<String, Quote>()
        val q = JSONObject(raw).optJSONArray("q")
        if (q != null) {
            for (i in 0 until q.length()) {
                // Non-array rows and blank symbols are skipped; a repeated normalized symbol keeps
                // the last row.
                val row = q.optJSONArray(i) ?: continue
                val symbol = row.optString(0).trim()
                if (symbol.isEmpty()) continue
                // A NaN cell counts as 0, so the fallback below takes the other price.
                val best = row.optDouble(1, 0.0).takeIf { !it.isNaN() } ?: 0.0
                val open = row.optDouble(2, 0.0).takeIf { !it.isNaN() } ?: 0.0
                // Each of the two prices falls back to the other when not positive.
                out[normalize(symbol)] = Quote(
                    symbol,
                    if (best > 0) best else open,
                    if (open > 0) open else best,
                    row.optDouble(3, 0.0).let { if (it.isNaN()) 0.0 else it },
                )
            }
        }
        out
    } catch (_: Exception) { emptyMap() }

    suspend fun snapshot(context: Context): MarketSnapshot {
        val statsBar = (Api.marketCache(context, "stats-bar") as? Api.Result.Ok)?.data
        val marketSummary = (Api.marketCache(context, "market-summary") as? Api.Result.Ok)?.data

        // `index` and `index_h` blocks; a value that isn't positive counts as missing.
        var tedpix: Double? = null; var tedpixPct: Double? = null
        var equal: Double? = null; var equalPct: Double? = null
        statsBar?.let { s -> asObject(s)?.let { o ->
            val ix = o.optJSONObject("index")
            val ih = o.optJSONObject("index_h")
            tedpix = ix?.let { num(it, "value") }?.takeIf { it > 0 }
            // An absent change_percent stays null; a present but unparsable one becomes 0 through
            // num.
            tedpixPct = ix?.let { if (it.has("change_percent")) num(it, "change_percent") else null }
            equal = ih?.let { num(it, "value") }?.takeIf { it > 0 }
            equalPct = ih?.let { if (it.has("change_percent")) num(it, "change_percent") else null }
        } }

        // Prefer the "ص.سهامی" row, else the first; trade value and money flow are divided by 1e9.
        var turnover: Double? = null; var flow: Double? = null; var buyPower: Double? = null
        marketSummary?.let { s -> asArray(s)?.let { a ->
            if (a.length() > 0) {
                // Defaults to the first row when no label matches; if that row isn't an object and
                // none matches, all three values stay null.
                var row: JSONObject? = a.optJSONObject(0)
                for (i in 0 until a.length()) {
                    val r = a.optJSONObject(i) ?: continue
                    if (r.optString("label").contains("\u0635.\u0633\u0647\u0627\u0645\u06cc")) { row = r; break }
                }
                row?.let { r ->
                    turnover = r.optDouble("trade_value").takeIf { !it.isNaN() && it != 0.0 }?.let { v -> v / 1e9 }
                    flow = r.optDouble("money_flow").takeIf { !it.isNaN() }?.let { v -> v / 1e9 }
                    buyPower = r.optDouble("buy_power").takeIf { !it.isNaN() && it != 0.0 }
                }
            }
        } }

        return MarketSnapshot(tedpix, tedpixPct, equal, equalPct, flow, turnover, buyPower)
    }

    /** Coerce a possibly-string JSON number ("37351725.52" / 0) to Double; missing or unparsable is 0. */
    private fun num(o: JSONObject, k: String): Double {
        // JSON null is neither Number nor String, so it also reads as 0.
        val v = o.opt(k) ?: return 0.0
        return when (v) {
            is Number -> v.toDouble()
            is String -> v.replace(",", "").trim().toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /** Accept a bare array, {data:[…]}, {symbols:[…]} or {rows:[…]}. */
    private fun asArray(raw: String): JSONArray? = try {
        val s = raw.trim()
        when {
            s.startsWith("[") -> JSONArray(s)
            s.startsWith("{") -> {
                val o = JSONObject(s)
                // The first array found in this order wins; none yields null.
                o.optJSONArray("data") ?: o.optJSONArray("symbols") ?: o.optJSONArray("rows")
            }
            else -> null
        }
    } catch (_: Exception) { null }

    /** The object's `data` member when it is an object, else the object itself. */
    private fun asObject(raw: String): JSONObject? = try {
        val s = raw.trim()
        if (s.startsWith("{")) { val o = JSONObject(s); o.optJSONObject("data") ?: o } else null
    } catch (_: Exception) { null }

    /**
     * Arabic ي and ك become their Persian forms and all whitespace is dropped, so spacing and
     * letter variants share one key.
     */
    fun normalize(s: String): String = s.trim()
        .replace("ي", "ی").replace("ك", "ک")
        .replace(Regex("\\s+"), "")
}
