package com.lanvinix.marketpulse.v6.promo

/** The user the promo is shown to, with their segment. */
data class PromoUser(
    val segment: String,
    val firstName: String?,
    val sinceExpiry: PromoSince?,
)
