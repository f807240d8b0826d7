package com.lanvinix.marketpulse.net

import java.util.Locale
import org.json.JSONObject

/**
 * Home-screen portfolio metrics, as parsed from a JSON summary payload.
 *
 * Numbers reported as JSON `null`, absent or non-finite arrive as `0.0`.
 *
 * ### Portfolio basket overview (optional)
 * [baskets] / [unassignedHeldCount] carry the per-basket breakdown. [hasBaskets] is an
 * explicit field-presence flag: `true` when the payload carried a non-null `baskets` field
 * (even as `[]`), `false` otherwise.
 */
data class FreeSummary(
    val todayPL: Double,
    val todayPLPct: Double,
    val totalPL: Double,
    val totalPLPct: Double,
    val portfolioValue: Double,
    val heldCount: Int,
    val upToday: Int,
    val downToday: Int,
    val closedToday: Int,
    /** Freeze marker; `false` wherever the field is absent. */
    val frozen: Boolean,
    /** Market session state; `true` wherever the field is absent. */
    val marketOpen: Boolean,
    /** Per-basket overview rows — empty when absent. */
    val baskets: List<BasketBreakdown> = emptyList(),
    /** `true` when the payload carried the `baskets` field (even as `[]`) — gates the overview section. */
    val hasBaskets: Boolean = false,
    /** Count of held symbols without a basket. */
    val unassignedHeldCount: Int = 0,
) {
    /**
     * The overview row whose [BasketBreakdown.basket] matches [wire], or `null`. The wire is
     * trimmed and upper-cased before comparing; a blank wire matches nothing.
     */
    fun basketOf(wire: String?): BasketBreakdown? {
        // Locale.ROOT keeps upper-casing the same on every device locale; a null wire becomes an
        // empty key.
        val key = wire?.trim()?.uppercase(Locale.ROOT).orEmpty()
        if (key.isEmpty()) return null
        // With duplicate basket keys, the first row in list order wins.
        return baskets.firstOrNull { it.basket == key }
    }

    companion object {
        /** JSON `null` / absent / non-finite reads `0.0`. */
        private fun JSONObject.orZero(key: String): Double {
            val v = optDouble(key, 0.0)
            // Filters NaN and infinities that optDouble can still return, for example from numeric
            // strings, so every metric stays finite.
            return if (v.isNaN() || v.isInfinite()) 0.0 else v
        }

        /** Parse a summary body; returns null if it doesn't decode to a success payload. Missing keys default to 0 / false / no-baskets. */
        fun parse(raw: String): FreeSummary? { return try {
            val data = JSONObject(raw)
            // A missing or false `success` rejects the whole payload, even when the metric fields
            // are present.
            if (!data.optBoolean("success", false)) return null
            FreeSummary(
                todayPL = data.orZero("todayPL"),
                todayPLPct = data.orZero("todayPLPct"),
                totalPL = data.orZero("totalPL"),
                totalPLPct = data.orZero("totalPLPct"),
                portfolioValue = data.orZero("portfolioValue"),
                heldCount = data.optInt("heldCount", 0),
                upToday = data.optInt("upToday", 0),
                downToday = data.optInt("downToday", 0),
                closedToday = data.optInt("closedToday", 0),
                frozen = data.optBoolean("frozen", false),
                // Absent ⇒ open.
                marketOpen = data.optBoolean("marketOpen", true),
                baskets = BasketBreakdown.parseList(data.optJSONArray("baskets")),
                hasBaskets = data.has("baskets") && !data.isNull("baskets"),
                // Negative values read as 0.
                unassignedHeldCount = data.optInt("unassignedHeldCount", 0).coerceAtLeast(0),
            )
        } catch (e: Exception) {
            // Any exception, such as text that is not a JSON object, yields null instead of a
            // partially filled summary.
            null
        } }
    }
}
