package com.lanvinix.marketpulse.net

/**
 * One page of the user's holdings: the rows, their summary and market state, the holdings cap
 * with its usage, pending events and the basis the displayed prices refer to.
 */
data class MyHoldingsPage(
    val holdings: List<MyHolding>,
    val summary: MyHoldingsSummary,
    val market: MyHoldingsMarket,
    val maxHoldings: Int,
    val used: Int,
    val events: List<HoldingEvent>,
    val priceBasis: Api.Basis?,
)
