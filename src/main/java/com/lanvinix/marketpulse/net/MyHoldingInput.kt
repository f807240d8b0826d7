/*
 * Builds the JSON body for a holding edit. toJson copies each field under its own key, turns
 * non-finite numbers into 0.0 and writes cleared optional values as explicit JSON nulls. It leaves
 * out the buyDate, sellDate and sell-fee keys when nothing asks for a change.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONObject

data class MyHoldingInput(
    val symbol: String,
    val quantity: Double,
    /** قیمت خرید به ریال */
    val buyPrice: Double,
    val feePercent: Double? = null,
    val feeAmount: Double? = null,
    val note: String? = null,
    /** تاریخ خرید (میلی‌ثانیه یونیکس). */
    val buyDateMs: Long? = null,
    val buyDateClear: Boolean = false,
    val sellPrice: Double? = null,
    val sellDate: SellDateOp = SellDateOp.Keep,
    val sellFeeClear: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("symbol", symbol)
        put("quantity", safe(quantity))
        put("buyPrice", safe(buyPrice))
        // JSONObject.NULL keeps the key in the output, because put with a Kotlin null would remove
        // it.
        put("feePercent", feePercent?.let { safe(it) } ?: JSONObject.NULL)
        put("feeAmount", feeAmount?.let { safe(it) } ?: JSONObject.NULL)
        put("note", note ?: JSONObject.NULL)
        // A set buyDateMs wins over buyDateClear, and if neither is set the buyDate key is left
        // out.
        when {
            buyDateMs != null -> put("buyDate", buyDateMs)
            buyDateClear -> put("buyDate", JSONObject.NULL)
        }
        put("sellPrice", sellPrice?.let { safe(it) } ?: JSONObject.NULL)
        // Any other SellDateOp, including the default Keep, writes no sellDate key.
        if (sellDate is SellDateOp.At) put("sellDate", sellDate.ms)
        if (sellFeeClear) {
            put("sellFeePercent", JSONObject.NULL)
            put("sellFeeAmount", JSONObject.NULL)
        }
    }

    private companion object {
        /**
         * NaN or Infinity becomes 0.0, because JSONObject.put rejects non-finite doubles.
         */
        fun safe(v: Double): Double =
            if (v.isFinite()) v else 0.0
    }
}
