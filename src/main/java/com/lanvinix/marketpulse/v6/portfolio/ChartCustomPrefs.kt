package com.lanvinix.marketpulse.v6.portfolio

import android.content.Context
import com.lanvinix.marketpulse.net.CustomRange

/**
 * Persistence for the last-used custom chart range, in a tiny SharedPreferences store.
 *
 * Persisted as a single `"days:mode"` string under its own key, where `mode` is the range's
 * wire mode. Only `trading` and `calendar` are read back; anything else yields no range.
 */
object ChartCustomPrefs {
    private const val PREFS = "nabze_ui"
    private const val KEY = "v6_chart_custom"

    /**
     * Any failure reading the store yields null, the same as nothing saved.
     */
    fun last(context: Context): CustomRange? = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)?.let { stored ->
                val days = stored.substringBefore(':').toIntOrNull() ?: return@let null
                // A stored value with no colon gives an empty mode and so no range.
                val mode = when (stored.substringAfter(':', "")) {
                    "trading" -> true
                    "calendar" -> false
                    else -> return@let null
                }
                // Day counts outside 1..999, such as "0:trading", are dropped rather than clamped.
                if (days in 1..999) CustomRange(days, mode) else null
            }
    } catch (_: Throwable) { null }

    /**
     * Write failures are swallowed. apply() commits asynchronously, so a read right after may not
     * see it.
     */
    fun save(context: Context, c: CustomRange) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, "${c.days}:${c.wireMode}").apply()
        } catch (_: Throwable) {}
    }
}
