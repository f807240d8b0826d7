/*
 * Carries one holding's buy, optional sale, fee and price figures, together with cost, value and
 * profit figures that arrive already computed, since the class calculates nothing itself.
 */
package com.lanvinix.marketpulse.net

/**
 * As a data class, its equals, hashCode and copy cover all 27 properties, and readers must handle
 * null in nullable ones such as price, valueToman and plToman.
 */
data class MyHolding(
    val id: String,
    val symbol: String,
    val note: String?,
    val quantity: Double,
    val buyPrice: Double,
    val effBuyPrice: Double?,
    val feePercent: Double?,
    val feeAmount: Double?,
    val feeResolved: Double,
    val buyDate: String?,
    val buyDateMs: Long?,
    val sellDate: String?,
    val sellPrice: Double?,
    val sellFeePercent: Double?,
    val sellFeeAmount: Double?,
    val sellFeeResolved: Double,
    val closed: Boolean,
    val costToman: Double,
    val price: Double?,
    val priceState: PriceState,
    val priceStateLabel: String,
    val valueToman: Double?,
    val plToman: Double?,
    val plPercent: Double?,
    val todayPlToman: Double?,
    val pendingEventId: String?,
    val lastEventNote: String?
)
