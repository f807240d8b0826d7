@file:JvmName("ValueAxisKt")

package com.lanvinix.marketpulse.ui.screens

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Most ticks a grid may have. */
const val MAX_TICKS = 5

/** Fewest ticks a grid should have. */
const val MIN_TICKS = 3

/** Room added above and below the plotted data, as a fraction of its span. */
const val PAD_FRAC = 0.08

/** Floating-point slack on tick-boundary comparisons. */
private const val EPS = 1e-9

/** Axis values are labelled in millions. */
const val AXIS_UNIT = 1e6

/** Smallest data span, relative to the middle value (and at least 1.0). Narrower ranges are widened to it. */
const val MIN_REL_SPAN = 0.005

/** How far, as a fraction of the span, the axis may stretch to take in a reference value. */
const val REF_REACH = 0.25

/** Classic "nice number" steps, multiplied by a power of 10 to produce any tick spacing. */
private val NICE = doubleArrayOf(1.0, 2.0, 2.5, 5.0)

/**
 * Turn raw data bounds (+ an optional reference value) into a nice value axis. The reference is
 * taken in when it lies close enough to the data, and the grid comes from [gridOf].
 */
fun valueAxis(lo: Double, hi: Double, ref: Double? = null): ValueAxis {
    // NaN and infinite bounds fail this test, because every comparison with NaN is false. They get
    // a fixed 0..1 axis with no ticks.
    if (!(abs(lo) <= Double.MAX_VALUE && abs(hi) <= Double.MAX_VALUE)) return ValueAxis(0.0, 1.0, 1.0, emptyList(), 0, false)
    var low = min(lo, hi)
    var high = max(lo, hi)
    // For example, a middle value of 2e8 gives 1e6. The 1.0 floor keeps a range centred near zero
    // from shrinking to nothing.
    val min = max(abs((low + high) / 2) * MIN_REL_SPAN, 1.0)

    if (ref != null && abs(ref) <= Double.MAX_VALUE) {
        // The reach is based on at least the minimum span, so flat data can still stretch to a
        // nearby reference.
        val reach = max(high - low, min) * REF_REACH
        if (ref < low && low - ref <= reach) low = ref
        if (ref > high && ref - high <= reach) high = ref
    }
    // For example, lo = hi = 2e8 widens to 1.995e8..2.005e8.
    if (high - low < min) {
        val mid = (low + high) / 2
        low = mid - min / 2
        high = mid + min / 2
    }

    val pad = (high - low) * PAD_FRAC
    val min2 = low - pad
    val max2 = high + pad

    val (step, ticks) = gridOf(min2, max2)
    // For example, a step of 5e5 is 0.5 units and gets 1 decimal. Steps of 1e6 and up get 0
    // decimals. EPS keeps exact powers of ten from flooring one place too low.
    val decimals = max(0, -floor(log10(step / AXIS_UNIT) + EPS).toInt())
    val showRef = ref != null && abs(ref) <= Double.MAX_VALUE && ref >= min2 && ref <= max2

    return ValueAxis(min2, max2, step, ticks, decimals, showRef)
}

/**
 * The grid for a fixed band: the smallest step yielding at most [MAX_TICKS]. If that step gives
 * fewer than [MIN_TICKS] and the next smaller step gave at most 6, the smaller step is used instead.
 */
private fun gridOf(lo: Double, hi: Double): Pair<Double, List<Double>> {
    // This starts one power below span/MAX_TICKS, so the first steps overshoot the tick count. For
    // example, a span of 1e7 starts at 1e5.
    var p1 = floor(log10((hi - lo) / MAX_TICKS)).toInt() - 1
    var step = 0.0
    var lastCount = Int.MAX_VALUE
    while (true) {
        val pow = 10.0.pow(p1)
        for (m in NICE) {
            val candidate = m * pow
            // Steps of 2.5 are only used from 25 axis units up.
            if (m == 2.5 && candidate < 25_000_000.0) continue
            val count = countOf(lo, hi, candidate)
            if (count <= MAX_TICKS) {
                if (count >= MIN_TICKS || lastCount > 6) step = candidate
                return step to ticksOf(lo, hi, step)
            }
            lastCount = count
            step = candidate
        }
        p1++
    }
}

/** Number of multiples of [step] within [lo]..[hi]. */
private fun countOf(lo: Double, hi: Double, step: Double): Int =
    (floor(hi / step + EPS) - ceil(lo / step - EPS)).toInt() + 1

/** The multiples of [step] within [lo]..[hi]. */
private fun ticksOf(lo: Double, hi: Double, step: Double): List<Double> {
    val first = ceil(lo / step - EPS).toLong()
    val last = floor(hi / step + EPS).toLong()
    return (first..last).map { it * step }
}

/** "%.Nf" of a value in [AXIS_UNIT]s, for a tick or crosshair label. */
fun axisNumber(v: Double, decimals: Int): String {
    val u = v / AXIS_UNIT
    // Collapse a value that rounds to zero so a label never reads "-0.00".
    val shown = if (abs(u) < 10.0.pow(-decimals) * 0.5) 0.0 else u
    return "%.${decimals}f".format(Locale.US, shown)
}
