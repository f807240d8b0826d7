package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * Swing-signal access state, read from the `swing` block of a response's data object.
 *
 *   - [active] — swing is currently subscribed.
 *   - [daysRemaining] — days left on the current access window; null when absent.
 *   - [expiredDaysAgo] — days since the access window ended; null when absent.
 *   - [renewable] — the ended access can still be renewed.
 *   - [hasHistory] — the account has had swing access before (active or not).
 *
 * Negative day counts are clamped to zero. [parse] is null/missing/unparseable-safe:
 * a missing block just means no swing status, never a crash.
 */
data class SwingStatus(
    val active: Boolean,
    val daysRemaining: Int?,
    val expiredDaysAgo: Int?,
    val renewable: Boolean,
    val hasHistory: Boolean,
) {
    /**
     * A missing data object, a missing `swing` key, or a `swing` value that isn't an object all
     * yield null, never a status filled with defaults.
     */
    companion object {
        fun parse(data: JSONObject?): SwingStatus? {
            val obj = data?.optJSONObject("swing") ?: return null
            return try {
                SwingStatus(
                    active = obj.optBoolean("active", false),
                    daysRemaining = obj.intOrNull("daysRemaining"),
                    expiredDaysAgo = obj.intOrNull("expiredDaysAgo"),
                    renewable = obj.optBoolean("renewable", false),
                    hasHistory = obj.optBoolean("hasHistory", false),
                )
            } catch (_: Exception) {
                // Any exception while reading fields also yields null, the same as an absent
                // block.
                null
            }
        }

        /**
         * A key that is present but JSON null gives null. A numeric value is truncated and
         * clamped, so -3 becomes 0 and 2.7 becomes 2. A non-numeric value becomes 0.
         */
        private fun JSONObject.intOrNull(key: String): Int? =
            if (has(key) && !isNull(key)) optInt(key, 0).coerceAtLeast(0) else null
    }
}
