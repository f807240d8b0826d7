/*
 * Immutable data class grouping these values; benchmark and signals30 may be null, and equality
 * compares every field, including the baskets list.
 */
package com.lanvinix.marketpulse.v6.promo

data class PromoShared(
    val main: String,
    val benchmark: String?,
    val live: Boolean,
    val updatedAt: Long,
    val signals30: Int?,
    val baskets: List<PromoBasket>
)
