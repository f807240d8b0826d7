/*
 * Holds a sale entry and turns it into a JSONObject: each nullable number becomes JSON null when
 * absent, and any NaN or infinite value is sent as 0.0.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONObject

/** ورودیِ ثبت فروش؛ toJson مقادیر غیرمتناهی را صفر می‌کند. */
data class SellInput(
    val quantity: Double?,
    val sellPrice: Double,
    val sellDateMs: Long?,
    /** کارمزد فروش به درصد. */
    val sellFeePercent: Double? = null,
    /** مبلغ کارمزد فروش. */
    val sellFeeAmount: Double? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // The if/else keeps null apart from non-finite values, since a bare elvis would turn null
        // into 0.0 as well; quantity NaN gives 0.0, quantity null gives JSON null.
        val q = quantity; put("quantity", if (q != null) q.takeIf { it.isFinite() } ?: 0.0 else org.json.JSONObject.NULL)
        put("sellPrice", sellPrice.takeIf { it.isFinite() } ?: 0.0)
        // sellDate is left out of the object entirely when null, unlike the other keys.
        sellDateMs?.let { put("sellDate", it) }
        val fp = sellFeePercent; put("sellFeePercent", if (fp != null) fp.takeIf { it.isFinite() } ?: 0.0 else org.json.JSONObject.NULL)
        val fa = sellFeeAmount; put("sellFeeAmount", if (fa != null) fa.takeIf { it.isFinite() } ?: 0.0 else org.json.JSONObject.NULL)
    }
}
