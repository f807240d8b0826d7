package com.lanvinix.marketpulse.net

/**
 * Resolved buy-price plan: `exact` is the buy price to save and `text` the
 * reason string for it. `foldedFeeToman` and `keepFee` are optional fee details.
 */
data class BuyPricePlan(
    val exact: Double,
    val text: String,
    val foldedFeeToman: Double?,
    val keepFee: FeeKeep?,
)
