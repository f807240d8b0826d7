package com.lanvinix.marketpulse.net

import android.content.Context

/**
 * A small `SharedPreferences` cache for the raw UI config body.
 */
object UiConfigStore {

    private const val PREFS = "nabze_uiconfig"
    private const val KEY_RAW = "raw"

    /**
     * The application context lets any Context, including an Activity, reach the same preferences
     * file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The cached raw config body, or `null` if never saved / cleared. */
    fun cached(context: Context): String? = prefs(context).getString(KEY_RAW, null)?.takeIf { it.isNotBlank() }

    fun save(context: Context, raw: String) {
        // apply() updates memory at once and writes to disk in the background. The body is stored
        // without validation.
        prefs(context).edit().putString(KEY_RAW, raw).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_RAW).apply()
    }
}
