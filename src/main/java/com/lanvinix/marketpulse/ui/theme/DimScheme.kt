package com.lanvinix.marketpulse.ui.theme

/**
 * All tokenized UI dimensions (in dp): radii, borders, pills, card padding and the global gap.
 * Any key an override map omits falls back to these defaults (see [Dims]).
 */
data class DimScheme(
    val cardRadius: Double = 18.0,
    val innerRadius: Double = 14.0,
    val pillRadius: Double = 10.0,
    val borderWidth: Double = 1.0,
    val cardPadding: Double = 16.0,
    val gap: Double = 10.0,
)
