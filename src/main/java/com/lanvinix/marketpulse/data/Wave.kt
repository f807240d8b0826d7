package com.lanvinix.marketpulse.data

import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.theme.Pal
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Waveform bar-height helpers. Bar heights always lie in [MIN_H]..[MAX_H].
 */
object Wave {
    /** Default number of waveform bars. */
    const val BAR_COUNT = 30
    private const val MIN_H = 4
    private const val MAX_H = 23

    /**
     * Reduces an amplitude series into exactly [barCount] bar heights in 4..23 via a windowed
     * average, normalised against the peak average with a square-root curve. An empty series
     * yields a flat row of minimum-height bars.
     */
    fun fromAmplitudes(amplitudes: List<Int>, barCount: Int = BAR_COUNT): List<Int> {
        // The early return also keeps subList from running against a lastIndex of -1.
        if (amplitudes.isEmpty()) return List(barCount) { MIN_H }
        // The window for bar i is at least one sample wide. For example, with 10 samples and 30
        // bars, bar 4 reads only index 1.
        val window: (Int) -> Double = { i ->
            val from = amplitudes.size * i / barCount
            val to = ((i + 1) * amplitudes.size / barCount).coerceAtLeast(from + 1)
            amplitudes.subList(from.coerceAtMost(amplitudes.lastIndex), to.coerceAtMost(amplitudes.size))
                .ifEmpty { listOf(0) }
                .average()
        }
        val avgs = (0 until barCount).map(window)
        // A peak of 1.0 or less is replaced by 1.0, so quiet input is never stretched to full
        // height.
        val peak = avgs.max().takeIf { it > 1.0 } ?: 1.0
        // A bar whose average is a quarter of the peak gives 4 + 0.5 * 19 = 13.5, which rounds to
        // 14.
        return avgs.map { avg ->
            val normalised = sqrt(avg / peak).coerceIn(0.0, 1.0)
            (MIN_H + normalised * (MAX_H - MIN_H)).roundToInt()
        }
    }

    /** A flat waveform of [barCount] bars, all at MIN_H. */
    fun empty(barCount: Int = BAR_COUNT): List<Int> = List(barCount) { MIN_H }

    /**
     * Pairs each bar with the active colour up to [progressPercent] (0..100) and the muted
     * colour beyond it.
     */
    fun colored(heights: List<Int>, progressPercent: Double, accent: Color): List<Pair<Int, Color>> =
        heights.mapIndexed { i, h ->
            val pct = i.toDouble() / heights.size.toDouble() * 100.0
            // Bar 0 is at 0%, so it always gets the accent colour when progress is zero or more.
            h to if (pct <= progressPercent) accent else Pal.waveOff
        }
}
