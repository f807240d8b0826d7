/*
 * Keeps the edge IPv4 list to connect through in a private preferences file. ingest stores a
 * validated, de-duplicated list with its time. candidates reads that list, falls back to the seed
 * when it is empty or aged out, and moves the last good IP to the front. rememberGood sets that
 * IP, and dropStored clears everything. Changing the list always clears the last good IP.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The app's own host and the edge IPs it can be reached at. A published list is
 * stored in preferences; a fixed seed is used when that list is missing or older
 * than [MAX_AGE_MS].
 */
object Endpoints {
    const val HOST = "www.edge-host.example"

    private val OUR_HOSTS = setOf("www.edge-host.example", "edge-host.example",
        // The hosts the app's own calls, uploads and media name.
        "www.app.example", "app.example", "www.falcora.example", "www.tradehub.example", "www.marketpulse.example",
        "www.docvault.example", "www.chartapp.example", "www.backend.example", "www.sampleapp.example")

    fun isOurHost(host: String?): Boolean = host?.lowercase() in OUR_HOSTS

    private const val PREFS = "nabze_endpoints"
    private const val KEY_IPS = "edge_ips"
    private const val KEY_IPS_AT = "edge_ips_at"
    private const val KEY_LAST_GOOD = "last_good_ip"
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the leading Long keeps the product from
     * overflowing Int.
     */
    private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    private val SEED = listOf("203.0.113.10", "203.0.113.11")
    private val IPV4 =
        Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The order to try IPs in. The one that worked last time is promoted to the
     * front.
     */
    fun candidates(context: Context): List<String> {
        val prefs = prefs(context)
        // Only well-formed IPv4 entries are kept; an empty or stale list falls back to the seed.
        val stored = prefs.getString(KEY_IPS, null)?.split(',')
            ?.map { it.trim() }?.filter(::isIpv4) ?: emptyList()
        // A missing timestamp reads as 0, so a stored list without one always counts as stale and
        // the seed is used instead.
        val list = if (stored.isEmpty() ||
            System.currentTimeMillis() - prefs.getLong(KEY_IPS_AT, 0L) > MAX_AGE_MS) SEED else stored
        val good = prefs.getString(KEY_LAST_GOOD, null)?.takeIf { it in list && isIpv4(it) }
        // Example: list [a, b, c] with last good c gives [c, a, b]; a last good IP not in the list
        // is ignored.
        return if (good != null) listOf(good) + list.filterNot { it == good } else list
    }

    /**
     * Stores the published edge IPs from [json] (or its "data" object). A new list
     * replaces the stored one and forgets the last good IP.
     */
    fun ingest(context: Context, json: JSONObject) {
        // A missing or non-array edgeIps returns early and leaves the stored list untouched.
        val arr = (json.optJSONObject("data") ?: json).optJSONArray("edgeIps") ?: return
        val ips = buildList {
            for (i in 0 until arr.length()) {
                val ip = arr.optString(i).trim()
                if (isIpv4(ip) && ip !in this) add(ip)
            }
        }
        if (ips.isEmpty()) return
        // Order is kept, so the same IPs in another order count as a new list and reset the last
        // good IP.
        val value = ips.joinToString(",")
        val prefs = prefs(context)
        if (prefs.getString(KEY_IPS, null) == value) {
            // Same list: only renew its timestamp.
            prefs.edit().putLong(KEY_IPS_AT, System.currentTimeMillis()).apply()
            return
        }
        prefs.edit()
            .putString(KEY_IPS, value).putLong(KEY_IPS_AT, System.currentTimeMillis())
            .remove(KEY_LAST_GOOD).apply()
    }

    /** Forgets the stored list, its age and the last good IP. */
    fun dropStored(context: Context) {
        val prefs = prefs(context)
        // Nothing stored, nothing to write.
        if (!prefs.contains(KEY_IPS) && !prefs.contains(KEY_LAST_GOOD)) return
        prefs.edit().remove(KEY_IPS).remove(KEY_IPS_AT).remove(KEY_LAST_GOOD).apply()
    }

    private fun isIpv4(ip: String?): Boolean = !ip.isNullOrBlank() && IPV4.matches(ip)

    /**
     * Records an IP that worked so candidates tries it first; invalid IPv4 strings are ignored.
     */
    fun rememberGood(context: Context, ip: String) {
        if (!isIpv4(ip)) return
        val prefs = prefs(context)
        if (prefs.getString(KEY_LAST_GOOD, null) != ip) {
            prefs.edit().putString(KEY_LAST_GOOD, ip).apply()
        }
    }
}
