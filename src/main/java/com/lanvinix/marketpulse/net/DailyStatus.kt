package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * Entitlement facts for one device, read from the response's `daily` object:
 *   - [active] — whether an entitlement is currently usable.
 *   - [dailyOnly] — true when [via] is "daily".
 *   - [daysRemaining], [expiredDaysAgo], [swingDaysRemaining], [pausedDays] —
 *     non-negative day counts, null when absent or null on the wire.
 *   - [hasHistory], [renewable], [coveredBySwing], [canWatch] — flags,
 *     false when absent.
 *   - [via] — the entitlement source, null when blank or "null".
 *   - [paywallOn] — whether the paywall is enforced (true when absent).
 *
 * A response without a `daily` object makes [parse] return null.
 */
data class DailyStatus(
    val active: Boolean,
    val daysRemaining: Int?,
    val expiredDaysAgo: Int?,
    val hasHistory: Boolean,
    val renewable: Boolean,
    val coveredBySwing: Boolean,
    val swingDaysRemaining: Int?,
    val pausedDays: Int?,
    val canWatch: Boolean,
    val via: String?,
    val paywallOn: Boolean
) {
    /**
     * Null when via is absent, so a missing source never counts as daily-only.
     */
    val dailyOnly: Boolean get() = via == "daily"

    companion object {
        /** Absent/invalid `daily` object → null. */
        fun parse(data: JSONObject?): DailyStatus? {
            // A null response yields null, the same as a missing daily object.
            if (data == null) return null
            return try {
                val d = data.optJSONObject("daily") ?: return null
                // Present, non-null counts are clamped to zero or more.
                fun dayCount(key: String): Int? = if (d.has(key) && !d.isNull(key)) d.optInt(key, 0).coerceAtLeast(0) else null
                // optInt falls back to 0, so a present but non-numeric count becomes 0, not null.
                // paywallOn defaults to true, so a missing flag keeps the paywall enforced.
                DailyStatus(
                    active = d.optBoolean("active", false),
                    daysRemaining = dayCount("daysRemaining"),
                    expiredDaysAgo = dayCount("expiredDaysAgo"),
                    hasHistory = d.optBoolean("hasHistory", false),
                    renewable = d.optBoolean("renewable", false),
                    coveredBySwing = d.optBoolean("coveredBySwing", false),
                    swingDaysRemaining = dayCount("swingDaysRemaining"),
                    pausedDays = dayCount("pausedDays"),
                    canWatch = d.optBoolean("canWatch", false),
                    via = d.optString("via").takeIf { it.isNotBlank() && it != "null" },
                    paywallOn = d.optBoolean("paywallOn", true)
                )
            } catch (e: Exception) {
                // Any exception while reading fields also yields null, so callers cannot tell a
                // malformed object from an absent one.
                null
            }
        }
    }
}
