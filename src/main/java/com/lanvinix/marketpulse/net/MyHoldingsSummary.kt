package com.lanvinix.marketpulse.net

/**
 * Portfolio roll-up: open/closed counts, cost, value and P&L figures in toman, today's movement
 * counts, whether prices are locked and how many events are pending.
 */
data class MyHoldingsSummary(
    val openCount: Int,
    val closedCount: Int,
    val symbolCount: Int,
    val costOpenToman: Double,
    val valueOpenToman: Double,
    val costUnmeasuredToman: Double,
    val unrealizedToman: Double,
    val unrealizedPercent: Double?,
    val realizedToman: Double,
    val totalPlToman: Double,
    val todayPlToman: Double,
    val todayPlOpenToman: Double,
    val todayPlPercent: Double?,
    val upToday: Int,
    val downToday: Int,
    val haltedToday: Int,
    val missingPrice: Int,
    val todayMeasured: Int,
    val pricesLocked: Boolean,
    val pendingEventCount: Int,
)
