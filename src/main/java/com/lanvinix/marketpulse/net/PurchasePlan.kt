package com.lanvinix.marketpulse.net

import org.json.JSONArray
import org.json.JSONObject

data class PurchasePlan(
    // Server plan id. [nameEn] is the display/route key.
    val id: String,
    val name: String,             // display name
    val nameEn: String,           // display + routing key
    val price: Int,
    val durationDays: Int,
    val features: List<String>,
    // Short one-line plan description. Null when absent.
    val tagline: String? = null,
    // Records the current plan lacks. Empty = nothing to list.
    val excludes: List<String> = emptyList(),
    // Availability note. Null when absent.
    val note: String? = null,
    // Highlighted one-liner records.
    val highlights: List<String> = emptyList(),
    // Features the current plan lacks.
    val highlightsExcluded: List<String> = emptyList(),
) {
    // Swing plans open the app.
    val opensApp: Boolean get() = nameEn == "SwingVIP" || nameEn == "SwingUpgrade"

    /**
     * Matched on nameEn, not id.
     */
    val isDaily: Boolean get() = nameEn == DAILY_PLAN_NAME_EN

    // Whether a terms-acceptance checkbox should accompany the button.
    val needsTerms: Boolean get() = opensApp

    companion object {
        // English plan name for the daily analysis plan (route key).
        const val DAILY_PLAN_NAME_EN = "DeepAnalysis"

        fun parseList(o: JSONObject): List<PurchasePlan> {
            // A missing "data" object or "plans" array gives an empty list, not an error.
            val arr = o.optJSONObject("data")?.optJSONArray("plans") ?: return emptyList()
            val out = ArrayList<PurchasePlan>()
            for (i in 0 until arr.length()) {
                // Entries that aren't objects are skipped, so one bad entry doesn't drop the whole
                // list.
                val p = arr.optJSONObject(i) ?: continue
                val id = p.optString("id").takeIf { it.isNotBlank() } ?: continue // plans without an id are skipped
                val fArr = p.optJSONArray("features")
                val features = ArrayList<String>()
                // optString turns a JSON null element into the text "null", so that is dropped
                // along with blank entries.
                if (fArr != null) for (k in 0 until fArr.length()) fArr.optString(k).takeIf { it.isNotBlank() && it != "null" }?.let(features::add)
                fun strs(key: String): List<String> {
                    val a: JSONArray = p.optJSONArray(key) ?: return emptyList()
                    val l = ArrayList<String>()
                    for (k in 0 until a.length()) a.optString(k).takeIf { it.isNotBlank() && it != "null" }?.let(l::add)
                    return l
                }
                // A missing or non-numeric "duration" gives 30 days, and a missing price gives 0.
                out += PurchasePlan(
                    id = id,
                    name = p.optString("name"),
                    nameEn = p.optString("nameEn"),
                    price = p.optInt("price"),
                    durationDays = p.optInt("duration", 30),
                    features = features,
                    tagline = p.optString("tagline").takeIf { it.isNotBlank() && it != "null" },
                    excludes = strs("excludes"),
                    note = p.optString("note").takeIf { it.isNotBlank() && it != "null" },
                    highlights = strs("highlights"),
                    highlightsExcluded = strs("highlightsExcluded"),
                )
            }
            // Plans keep the server's order, minus any skipped entries.
            return out
        }
    }
}
