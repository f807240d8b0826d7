package com.lanvinix.marketpulse.net

import org.json.JSONObject

/** A symbol the backend refused, with its optional reason and message (null when absent, blank or "null"). */
data class PlanRefusal(
    val nameEn: String,
    val reason: String?,
    val message: String?,
) {
    companion object {
        /** Parses `refusals` of [data]; empty when absent. Entries without a name are skipped. */
        fun parseList(data: JSONObject?): List<PlanRefusal> {
            val arr = data?.optJSONArray("refusals") ?: return emptyList()
            // Non-object entries and nameless ones are dropped rather than failing the whole list.
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val nameEn = o.optString("nameEn").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // optString turns a JSON null into the text "null", so reason and message also
                // reject that string.
                PlanRefusal(
                    nameEn,
                    o.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                    o.optString("message").takeIf { it.isNotBlank() && it != "null" },
                )
            }
        }
    }
}
