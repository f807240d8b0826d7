package com.lanvinix.marketpulse.net

/** Snapshot market context. tradedToday = "did the symbol trade in THIS newest
 *  session".
 *
 *  The Boolean fields are nullable on purpose: an absent or null value maps to
 *  null ("didn't say"). */
data class MyHoldingsMarket(
    val tradedToday: Boolean?,
    val sessionIsToday: Boolean?,
    val sessionDate: String,
    val hasPrices: Boolean,
    val pricesLocked: Boolean,
    val lockedMessage: String?,
    val asOf: String,
)
