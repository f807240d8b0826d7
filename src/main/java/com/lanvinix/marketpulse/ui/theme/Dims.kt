package com.lanvinix.marketpulse.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Live-tunable dimension tokens backed by the active [DimScheme]; until overridden they hold the
 * built-in defaults.
 */
object Dims {
    internal var scheme by mutableStateOf(DimScheme())
        private set
    val cardRadius: Dp get() = scheme.cardRadius.dp
    val innerRadius: Dp get() = scheme.innerRadius.dp
    val pillRadius: Dp get() = scheme.pillRadius.dp
    val borderWidth: Dp get() = scheme.borderWidth.dp
    val cardPadding: Dp get() = scheme.cardPadding.dp
    val gap: Dp get() = scheme.gap.dp

    /** Apply an override map; missing, non-finite or out-of-range values fall back to the defaults. */
    internal fun apply(over: Map<String, Double>) {
        val base = DimScheme()
        // Each call starts again from the defaults, so keys missing from this map lose any earlier
        // override.
        scheme = DimScheme(
            cardRadius = pick(over["cardRadius"], base.cardRadius, 0.0, 40.0),
            innerRadius = pick(over["innerRadius"], base.innerRadius, 0.0, 40.0),
            pillRadius = pick(over["pillRadius"], base.pillRadius, 0.0, 40.0),
            borderWidth = pick(over["borderWidth"], base.borderWidth, 0.0, 6.0),
            cardPadding = pick(over["cardPadding"], base.cardPadding, 4.0, 40.0),
            gap = pick(over["gap"], base.gap, 0.0, 40.0),
        )
    }

    /** Revert to the built-in defaults. */
    internal fun reset() { scheme = DimScheme() }

    /**
     * Bounds are inclusive and NaN fails isFinite, so a cardPadding of 2.0 (below 4.0) yields the
     * default 16.0.
     */
    private fun pick(v: Double?, fallback: Double, min: Double, max: Double): Double =
        if (v != null && v.isFinite() && v in min..max) v else fallback
}
