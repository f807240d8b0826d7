package com.lanvinix.marketpulse.ui

/**
 * Values to prefill the holding editor with; null fields are unknown.
 * [priceKind] tells which kind of price [priceRial] is.
 */
data class MyHoldingPrefill(
    val symbol: String,
    val quantity: Long?,
    val priceRial: Double?,
    val priceKind: PrefillPrice = PrefillPrice.Board,
    val buyDateMs: Long? = null,
)
