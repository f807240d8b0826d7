package com.lanvinix.marketpulse.v6.promo

/**
 * One line to draw: its kind, pct and series, plus an optional fund count.
 */
data class PromoLine(
    val kind: PromoLineKind,
    val pct: Double,
    val series: List<Double?>,
    val funds: Int?,
)
