/*
 * Holds a named instrument's prices and derives finalPrice's percent change against
 * yesterdayPrice.
 */
package com.lanvinix.marketpulse.net

data class Quote(
    val name: String,
    val closePrice: Double,
    val finalPrice: Double,
    val yesterdayPrice: Double
) {
    /**
     * Final 105 over yesterday 100 gives 5.0; a zero or negative yesterdayPrice returns 0.0
     * instead of dividing.
     */
    val changePercent: Double
        get() = if (yesterdayPrice > 0) ((finalPrice - yesterdayPrice) / yesterdayPrice) * 100 else 0.0
}
