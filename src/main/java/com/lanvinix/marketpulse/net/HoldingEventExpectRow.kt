package com.lanvinix.marketpulse.net

/** One expected row: id, quantity and buy price. */
data class HoldingEventExpectRow(
    val id: String,
    val quantity: Double,
    val buyPrice: Double,
)
