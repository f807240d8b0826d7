/*
 * Parses per-basket profit and loss summaries from JSON, discarding entries without a basket name.
 * Required numbers fall back to 0.0, while the optional capital, cash and daily counts stay null
 * when absent, non-numeric or non-finite. portfolioValue then depends on which optional fields
 * arrived.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * With cash 100 and currentValueToman 400, portfolioValue is 500; with no cash, capital 1000 and
 * totalPL -50 give 950; with neither, it is null.
 */
data class BasketBreakdown(
    val basket: String,
    val todayPL: Double, val todayPLPct: Double,
    val investedToman: Double, val currentValueToman: Double,
    val openPL: Double, val realized: Double,
    val totalPL: Double, val totalPLPct: Double,
    val heldCount: Int, val closedCount: Int,
    val capital: Double? = null,
    val cash: Double? = null,
    val upToday: Int? = null,
    val closedToday: Int? = null,
    val downToday: Int? = null,
) {
    /** نقد + ارزش روز؛ در نبود نقد، سرمایه + سود/زیان کل. */
    val portfolioValue: Double?
        get() = cash?.plus(currentValueToman) ?: capital?.plus(totalPL)
    companion object {
        // A null array gives an empty list; entries that parse to null are skipped.
        fun parseList(arr: JSONArray?): List<BasketBreakdown> = try {
            buildList {
                for (i in 0 until (arr?.length() ?: 0)) {
                    parseOne(arr?.optJSONObject(i))?.let(::add)
                }
            }
        } catch (_: Exception) { emptyList() }

        fun parseOne(o: JSONObject?): BasketBreakdown? {
            if (o == null) return null
            return try {
                // Basket names are trimmed and uppercased, so " gold " becomes "GOLD".
                val basket = o.optString("basket").trim().uppercase()
                if (basket.isEmpty()) return null
                BasketBreakdown(basket,
                    num(o, "todayPL"), num(o, "todayPLPct"),
                    num(o, "investedToman"), num(o, "currentValueToman"),
                    num(o, "openPL"), num(o, "realized"), num(o, "totalPL"), num(o, "totalPLPct"),
                    o.optInt("heldCount", 0).coerceAtLeast(0), o.optInt("closedCount", 0).coerceAtLeast(0),
                    numOrNull(o, "capital"), numOrNull(o, "cash"),
                    countOrNull(o, "upToday"), countOrNull(o, "closedToday"), countOrNull(o, "downToday"))
            } catch (_: Exception) { null }
        }

        // Missing, non-numeric, NaN or infinite values all become 0.0.
        private fun num(o: JSONObject, key: String): Double = o.optDouble(key, 0.0).let { if (it.isNaN() || it.isInfinite()) 0.0 else it }
        private fun numOrNull(o: JSONObject, key: String): Double? {
            // An absent key and an explicit JSON null both return null rather than 0.
            if (!o.has(key) || o.isNull(key)) return null
            return o.optDouble(key, Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }
        }
        private fun countOrNull(o: JSONObject, key: String): Int? =
            numOrNull(o, key)?.takeIf { it >= 0.0 }?.let { Math.round(it).toInt() }
    }
}
