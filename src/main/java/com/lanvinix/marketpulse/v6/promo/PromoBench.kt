package com.lanvinix.marketpulse.v6.promo

// One benchmark's leg. [pct] is this benchmark's return; [basketPct] is the basket's
// return alongside it. [funds] is optional and may be null.
data class PromoBench(
    val key: String,
    val pct: Double,
    val basketPct: Double,
    val to: Long,
    val series: List<Double?>,
    val funds: Int?
)
