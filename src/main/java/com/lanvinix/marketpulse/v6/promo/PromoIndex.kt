package com.lanvinix.marketpulse.v6.promo

/**
 * The index line of a basket: its pct, the basket's own pct beside it ([basketPct]),
 * the end time [to] and the series, whose unusable points are null.
 */
data class PromoIndex(val pct: Double, val basketPct: Double, val to: Long, val series: List<Double?>)
