package com.lanvinix.marketpulse.v6.promo

/** One value + label tile shown in the promo. */
data class PromoTile(val value: String, val label: String, val green: Boolean)
