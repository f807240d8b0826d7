package com.lanvinix.marketpulse.net

import kotlin.math.floor
import org.json.JSONObject

/**
 * Portfolio value over time.
 *
 * - [capital]  the denominator of every percentage; falls back to
 *              [DEFAULT_CAPITAL] when missing, NaN or not positive.
 * - [value]    the current total portfolio value, or null when the server
 *              sent none (or a non-finite one).
 * - [points]   the value series; points without a positive timestamp or a
 *              finite value are dropped.
 * - [days]     up / down / flat / total day breakdown. Null when the block is
 *              absent or incomplete.
 * - [window]   the server-decided history window. Null when the block is
 *              absent or malformed.
 */
data class ValueHistory(
    val capital: Double,
    val value: Double?,
    val points: List<ValuePoint>,
    val days: DayStats? = null,
    val window: HistoryWindow? = null,
) {
    /** True when the portfolio is worth at least the capital it started with. */
    val isProfit: Boolean get() = (value ?: capital) >= capital

    companion object {
        /** Fallback denominator until the user sets their own capital. */
        const val DEFAULT_CAPITAL = 1_000_000_000.0

        /**
         * Malformed JSON or any other exception yields null instead of throwing. So does a missing
         * or false `success` flag.
         */
        fun parse(raw: String): ValueHistory? = try {
            val root = JSONObject(raw)
            if (!root.optBoolean("success", false)) null else {
                val data = root.optJSONObject("data")
                val arr = data?.optJSONArray("points")
                val points = buildList {
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            val t = o.optLong("t", 0L)
                            val v = o.optDouble("v", Double.NaN)
                            // optLong gives 0 and optDouble gives NaN for a missing or non-numeric
                            // field, so this test drops those points as well as infinite values.
                            if (t > 0L && !v.isNaN() && !v.isInfinite()) {
                                add(ValuePoint(t, v))
                            }
                        }
                    }
                }
                // The fallback covers only a missing or unreadable key. An explicit zero or
                // negative capital gets through here and is replaced just below.
                val capital = data?.optDouble("capital", DEFAULT_CAPITAL) ?: DEFAULT_CAPITAL
                // NaN marks "no value" and becomes null in the constructor call.
                val value = data?.optDouble("value", Double.NaN) ?: Double.NaN
                ValueHistory(
                    capital = if (capital.isNaN() || capital <= 0.0) DEFAULT_CAPITAL else capital,
                    value = if (value.isNaN() || value.isInfinite()) null else value,
                    points = points,
                    days = parseDays(data?.optJSONObject("days")),
                    window = parseWindow(data?.optJSONObject("window")),
                )
            }
        } catch (e: Exception) {
            null
        }

        /**
         * The server's history window: `mode` ("trading" or "calendar"),
         * `n` (at least 1), `complete`, `max` and `sessions`. Every counter
         * must be a non-negative whole number. A missing or malformed field
         * yields null.
         */
        private fun parseWindow(o: JSONObject?): HistoryWindow? {
            if (o == null) return null
            // Only these exact strings are accepted. A non-string mode never matches and rejects
            // the whole window.
            val mode = when (o.opt("mode")) {
                "trading" -> true
                "calendar" -> false
                else -> return null
            }
            fun count(key: String): Int? {
                val n = (o.opt(key) as? Number)?.toDouble() ?: return null
                // Fractions are rejected here, unlike dayCount, which rounds them. A count of 2.5
                // makes the window null.
                if (n.isNaN() || n.isInfinite() || n < 0.0 || n != floor(n)) return null
                return n.toInt()
            }
            val n = count("n")?.takeIf { it >= 1 } ?: return null
            // Only a JSON boolean counts. A string such as "true" rejects the window.
            val complete = o.opt("complete") as? Boolean ?: return null
            val max = count("max") ?: return null
            val sessions = count("sessions") ?: return null
            return HistoryWindow(mode, n, complete, max, sessions)
        }

        /**
         * Coerces a numeric day counter to a non-negative Int, rounding any
         * fraction. A non-numeric, NaN, infinite or negative value is
         * rejected (returns null).
         */
        private fun dayCount(obj: JSONObject, key: String): Int? {
            val n = (obj.opt(key) as? Number)?.toDouble() ?: return null
            if (n.isNaN() || n.isInfinite() || n < 0.0) return null
            // Rounds half up, so 2.5 becomes 3 and 2.4 becomes 2.
            return Math.round(n).toInt()
        }

        /**
         * Parses the server `days` block into [DayStats], or null when it is
         * missing or any counter is unusable. All four counters must be present.
         */
        private fun parseDays(o: JSONObject?): DayStats? {
            if (o == null) return null
            val up = dayCount(o, "up") ?: return null
            val down = dayCount(o, "down") ?: return null
            val flat = dayCount(o, "flat") ?: return null
            // The total comes from the key "days", not "total".
            val total = dayCount(o, "days") ?: return null
            return DayStats(up, down, flat, total)
        }
    }
}
