package com.lanvinix.marketpulse.net

import org.json.JSONObject

data class PopupAction(
    val id: String,
    val label: String,
    val verb: String,
    val payload: Map<String, String>,
) {
    val known: Boolean
        get() = verb in KNOWN_VERBS

    val dismisses: Boolean
        get() = verb in DISMISSING_VERBS

    companion object {
        val KNOWN_VERBS = setOf("dismiss", "openTab", "openUrl", "openPurchase", "ack", "openPage")

        // Verbs that close the popup once handled.
        val DISMISSING_VERBS = setOf("dismiss", "ack", "openTab", "openPurchase", "openPage")

        /**
         * Parses a single popup button action. Returns null if the JSON shape can't
         * be turned into a usable [PopupAction] (missing `label` or `verb`).
         */
        fun parse(json: JSONObject?): PopupAction? {
            if (json == null) return null
            val label = json.str("label") ?: return null
            val verb = json.str("verb") ?: return null
            val payload = HashMap<String, String>()
            val payloadJson = json.optJSONObject("payload")
            if (payloadJson != null) {
                for (k in payloadJson.keys()) {
                    val v = payloadJson.optString(k)
                    // optString turns a JSON null into the text "null", so that value is dropped
                    // along with blank keys and blank values.
                    if (!k.isBlank() && v.isNotBlank() && v != "null") payload[k] = v
                }
            }
            return PopupAction(
                id = json.str("id") ?: verb,
                label = label,
                verb = verb,
                payload = payload,
            )
        }
    }
}
