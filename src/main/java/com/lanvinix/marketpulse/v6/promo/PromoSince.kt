/*
 * Immutable data class of four values where only signals may be null; equality compares all
 * fields.
 */
package com.lanvinix.marketpulse.v6.promo

data class PromoSince(
    val endedAt: Long,
    val days: Int,
    val pct: Double,
    val signals: Int?
)
