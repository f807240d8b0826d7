/*
 * Turns a promo JSON payload into a PromoData of shared baskets, user segment and app config,
 * returning null when the payload is ineligible or a required part is missing or malformed. parse
 * wraps parseOrThrow so that thrown exceptions also become null. Each basket goes through
 * basket(), which rejects the whole basket on a bad required field but drops a bad index line or
 * benchmark on its own. Series values pass through doubleOrNull, so single unusable points become
 * null rather than failing. Cadence numbers fall back to CadenceConfig defaults and are clamped to
 * fixed ranges.
 */
package com.lanvinix.marketpulse.v6.promo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Loaded promo model: the shared baskets, the user's segment and the app-side config.
 * Each basket carries its own return series, the index line and its benchmarks.
 */
data class PromoData(
    val shared: PromoShared,
    val user: PromoUser,
    val config: PromoConfigApp,
) {
    val main: PromoBasket get() = shared.baskets.first()  // parse() guarantees a non-empty list headed by the main basket

    companion object {
        // Benchmark keys accepted by basket(); an entry with any other key is dropped.
        private val BENCH_KEYS = setOf("dollar", "gold", "fixed")

        /**
         * Parse the promo JSON. Returns null on any structural surprise or failure;
         * callers treat null as "promo off".
         */
        fun parse(o: JSONObject): PromoData? = runCatching { parseOrThrow(o) }.getOrNull()

        // A missing required section yields null directly; an exception thrown while reading is
        // turned into null by parse.
        private fun parseOrThrow(o: JSONObject): PromoData? {
            // An absent or false eligible flag ends parsing before anything else is read.
            if (!o.optBoolean("eligible", false)) return null

            val sh = o.optJSONObject("shared") ?: return null
            // Baskets that basket() rejects, and array slots that aren't objects, are skipped, so
            // the list keeps only valid baskets in their original order.
            val baskets = sh.optJSONArray("baskets")?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { basket(it) } }
            } ?: emptyList()
            // The first surviving basket must carry the key named by main, which is what lets the
            // main getter call first() without checking; if the listed first basket is rejected,
            // the next valid one has to match instead.
            if (baskets.isEmpty() || baskets.first().key != sh.optString("main")) return null

            // Benchmark mode is kept only as total or ew and any other value becomes null; a
            // non-positive signals30 is treated as absent.
            val shared = PromoShared(
                main = sh.optString("main"),
                benchmark = sh.optString("benchmark").let { if (it == "total" || it == "ew") it else null },
                live = sh.optBoolean("live", false),
                updatedAt = sh.optLong("updatedAt", 0L),
                signals30 = sh.optIntOrNull("signals30")?.takeIf { it > 0 },
                baskets = baskets,
            )

            // User is required but config is not: a missing config falls back to an empty object
            // and so to every default.
            val u = o.optJSONObject("user") ?: return null
            val so = u.optJSONObject("sinceExpiry")
            val sinceExpiry = so?.let {
                val pct = it.optDouble("pct", Double.NaN)
                val days = it.optInt("days", 0)
                // Only built from a finite positive pct and at least one day; NaN and
                // infinities would pass a plain > 0 check.
                if (!pct.isFinite() || pct <= 0 || days < 1) null else PromoSince(
                    endedAt = it.optLong("endedAt", 0L),
                    days = days,
                    pct = pct,
                    signals = it.optIntOrNull("signals")?.takeIf { s -> s > 0 },
                )
            }
            // A blank or missing segment is read as never.
            val segment = u.optString("segment").ifBlank { "never" }
            // The name is kept only when present, not JSON null, not blank and at most 24
            // characters long.
            val firstName = u.optString("firstName")
                .takeUnless { u.isNull("firstName") || it.isBlank() || it.length > 24 }
            val user = PromoUser(segment = segment, firstName = firstName, sinceExpiry = sinceExpiry)

            val c = o.optJSONObject("config") ?: JSONObject()
            val cad = c.optJSONObject("cadence")
            val defaults = CadenceConfig()
            // Without a cadence object the defaults are used as they are; with one, each absent
            // field takes its default and every value is clamped, so firstDelaySec 1 becomes 2,
            // 1000 becomes 600, and earlyGapHours stays between 1 and 2160.
            val cadence = if (cad == null) defaults else CadenceConfig(
                firstDelaySec = cad.optInt("firstDelaySec", defaults.firstDelaySec).coerceIn(2, 600),
                earlyShows = cad.optInt("earlyShows", defaults.earlyShows).coerceIn(0, 20),
                earlyGapHours = cad.optInt("earlyGapHours", defaults.earlyGapHours).coerceIn(1, 24 * 90),
                laterGapHours = cad.optInt("laterGapHours", defaults.laterGapHours).coerceIn(1, 24 * 180),
                coldAfterDismissals = cad.optInt("coldAfterDismissals", defaults.coldAfterDismissals).coerceIn(1, 50),
                coldGapHours = cad.optInt("coldGapHours", defaults.coldGapHours).coerceIn(1, 24 * 365),
                perSession = cad.optInt("perSession", defaults.perSession).coerceIn(0, 5),
                quietAfterBuyMin = cad.optInt("quietAfterBuyMin", defaults.quietAfterBuyMin).coerceIn(0, 24 * 60),
            )
            // Maps a text id to its (fa, en) pair; ids whose value isn't an object are skipped.
            val texts = HashMap<String, Pair<String, String>>()
            c.optJSONObject("texts")?.let { t ->
                t.keys().forEach { id ->
                    val e = t.optJSONObject(id) ?: return@forEach
                    texts[id] = e.optString("fa") to e.optString("en")
                }
            }
            // Row, popup and portfolio card default to on, popupWhenClosed to off.
            val config = PromoConfigApp(
                row = c.optBoolean("row", true),
                popup = c.optBoolean("popup", true),
                portfolioCard = c.optBoolean("portfolioCard", true),
                popupWhenClosed = c.optBoolean("popupWhenClosed", false),
                cadence = cadence,
                texts = texts,
            )
            return PromoData(shared, user, config)
        }

        private fun basket(j: JSONObject): PromoBasket? {
            // Only the known tiers are accepted; an unknown key drops the basket.
            val key = j.optString("key")
            if (key !in setOf("HIGH", "MED", "LOW")) return null
            // An absent returnPct reads as NaN and so fails the finite check below.
            val returnPct = j.optDouble("returnPct", Double.NaN)
            if (!returnPct.isFinite() || returnPct <= 0) return null
            val seriesArr = j.optJSONArray("series") ?: return null
            val series = (0 until seriesArr.length()).map { i ->
                val p = seriesArr.optJSONArray(i) ?: return null
                val t = p.optLong(0, 0L)
                val v = p.optDouble(1, Double.NaN)
                if (t <= 0 || !v.isFinite() || v <= 0) return null
                PromoPoint(t, v)
            }
            // At least two points are needed; a single-point series drops the basket.
            if (series.size < 2) return null
            // Optional parts that don't fit are dropped on their own instead of the whole basket.
            val index = j.optJSONObject("index")?.let {
                val pct = it.optDouble("pct", Double.NaN)
                val basket = it.optDouble("basketPct", Double.NaN)
                val ser = it.optJSONArray("series")
                // An index line needs a positive pct, a basket pct strictly above it and exactly
                // one series entry per basket point; for example pct 12 with basketPct 30 over
                // matching lengths is kept, while basketPct 10 drops the index.
                if (!pct.isFinite() || pct <= 0 || !basket.isFinite() || basket <= pct
                    || ser == null || ser.length() != series.size) null
                else PromoIndex(pct, basket, it.optLong("to", 0L), (0 until ser.length()).map { i -> doubleOrNull(ser, i) })
            }
            // mapNotNullTo appends each accepted entry to bench as it goes, which is what lets the
            // duplicate check below see earlier entries.
            val bench = ArrayList<PromoBench>()
            j.optJSONArray("bench")?.let { benchArr ->
                (0 until benchArr.length()).mapNotNullTo(bench) { i ->
                    val b = benchArr.optJSONObject(i) ?: return@mapNotNullTo null
                    val k = b.optString("key")
                    // The first accepted entry per key wins.
                    if (k !in BENCH_KEYS || bench.any { it.key == k }) return@mapNotNullTo null
                    val pct = b.optDouble("pct", Double.NaN)
                    val basket = b.optDouble("basketPct", Double.NaN)
                    val ser = b.optJSONArray("series")
                    // Same acceptance rule as the index line: positive pct, a strictly larger
                    // basketPct and a series length equal to the basket's.
                    if (!pct.isFinite() || pct <= 0 || !basket.isFinite() || basket <= pct
                        || ser == null || ser.length() != series.size) return@mapNotNullTo null
                    PromoBench(
                        key = k,
                        pct = pct,
                        basketPct = basket,
                        to = b.optLong("to", 0L),
                        series = (0 until ser.length()).map { n -> doubleOrNull(ser, n) },
                        // Non-positive fund counts are dropped; only gold carries them.
                        funds = if (k == "gold") b.optIntOrNull("funds")?.takeIf { it > 0 } else null,
                    )
                }
            }
            // from and to default to the first and last series timestamps; sessions and up default
            // to zero.
            return PromoBasket(
                key = key,
                from = j.optLong("from", series.first().t),
                to = j.optLong("to", series.last().t),
                returnPct = returnPct,
                sessions = j.optInt("sessions", 0),
                up = j.optInt("up", 0),
                series = series,
                index = index,
                bench = bench,
            )
        }

        /** A finite positive entry keeps its value; null, absent or anything else is null. */
        private fun doubleOrNull(a: JSONArray, i: Int): Double? =
            if (a.isNull(i)) null else a.optDouble(i, Double.NaN).takeIf { d -> d.isFinite() && d > 0 }

        /** `null` for an absent or JSON-null key, otherwise `optInt`. */
        private fun JSONObject.optIntOrNull(k: String): Int? = if (isNull(k) || !has(k)) null else optInt(k, 0)
    }
}
