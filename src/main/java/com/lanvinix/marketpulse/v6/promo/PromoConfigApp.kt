package com.lanvinix.marketpulse.v6.promo

/** Promo settings as seen by the UI. */
data class PromoConfigApp(
    val row: Boolean,
    val popup: Boolean,
    val portfolioCard: Boolean,
    val popupWhenClosed: Boolean,
    val cadence: CadenceConfig,
    val texts: Map<String, Pair<String, String>>,
)
