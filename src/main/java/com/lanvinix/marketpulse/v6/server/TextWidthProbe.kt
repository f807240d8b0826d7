package com.lanvinix.marketpulse.v6.server

import androidx.compose.ui.text.TextLayoutResult
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps the last layout reported through [onTextLayout] and reads the horizontal
 * extent of its non-empty lines from it.
 */
class TextWidthProbe {
    private var result: TextLayoutResult? = null

    val onTextLayout: (TextLayoutResult) -> Unit = { result = it }

    /**
     * The text's `min..max` line extent, clamped to `0..boxWidth`; null when there is
     * no layout, it was not laid out at [boxWidth], or it has no non-empty line.
     */
    fun extent(boxWidth: Int): Extent? {
        val laid = result ?: return null
        // A 1 px tolerance absorbs rounding. Line positions from a layout at another width do not
        // apply to this box.
        if (laid.lineCount == 0 || abs(laid.size.width - boxWidth) > 1) return null
        var minLeft = Float.POSITIVE_INFINITY
        var maxRight = Float.NEGATIVE_INFINITY
        for (i in 0 until laid.lineCount) {
            val left = laid.getLineLeft(i)
            val right = laid.getLineRight(i)
            // Lines under half a pixel wide, such as blank lines, are ignored.
            if (right - left < 0.5f) continue // empty line
            minLeft = min(minLeft, left)
            maxRight = max(maxRight, right)
        }
        // The infinities survive only when every line was skipped.
        if (minLeft > maxRight) return null // no non-empty line — nothing to anchor on
        return Extent(minLeft.coerceAtLeast(0f), maxRight.coerceAtMost(boxWidth.toFloat()))
    }
}
