package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * What the paywall shows: the plans, the Bronze bonus days, notices, the
 * daily plan status and the swing status.
 */
data class PurchaseOptions(
    val plans: List<PurchasePlan>,
    val bronzeBonusDays: Int,
    // Mirrors the backend bronzeActiveNow flag.
    val bronzeActiveNow: Boolean,
    // Plans-related notice, e.g. why the plan list is empty. Null when there's none.
    val message: String?,
    // Machine-readable reason accompanying (or replacing) [message]. Null when there's no notice.
    val reason: String?,
    // True while app purchases are closed; [appSalesMessage] explains why.
    val appSalesClosed: Boolean,
    val appSalesMessage: String?,
    val swing: SwingStatus?,
    val daily: DailyStatus? = null,
    // "Plan change not allowed" notices.
    val refusals: List<PlanRefusal> = emptyList(),
) {
    companion object {
        /**
         * No plans and no notices, with sales open and no swing or daily status.
         */
        val Empty = PurchaseOptions(emptyList(), 0, false, null, null, false, null, null)

        /**
         * Returns null for a missing key, a JSON null or blank text. The isNull check matters
         * because optString turns a JSON null into the text "null".
         */
        private fun textOrNull(d: JSONObject?, key: String): String? =
            if (d == null || d.isNull(key)) null else d.optString(key).takeIf { it.isNotBlank() }

        fun parse(o: JSONObject): PurchaseOptions {
            // Without a "data" object every field falls back to its default. Plans still come out
            // empty, because parseList reads "data" itself.
            val d = o.optJSONObject("data")
            return PurchaseOptions(
                plans = PurchasePlan.parseList(o),
                bronzeBonusDays = d?.optInt("bronzeBonusDays", 0) ?: 0,
                bronzeActiveNow = d?.optBoolean("bronzeActiveNow", false) ?: false,
                message = textOrNull(d, "message"),
                reason = textOrNull(d, "reason"),
                appSalesClosed = d?.optBoolean("appSalesClosed", false) ?: false,
                appSalesMessage = textOrNull(d, "appSalesMessage"),
                swing = SwingStatus.parse(d),
                daily = DailyStatus.parse(d),
                refusals = PlanRefusal.parseList(d),
            )
        }
    }
}
