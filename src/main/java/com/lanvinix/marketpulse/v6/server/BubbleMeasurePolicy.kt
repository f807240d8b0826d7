package com.lanvinix.marketpulse.v6.server

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Sizes a bubble column to its content.
 *
 * Only the text child is trimmed to its painted extent; other children keep
 * whatever width reaches them.
 */
internal class BubbleMeasurePolicy(private val probe: TextWidthProbe?) : MeasurePolicy {

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val n = measurables.size
        // Only the first child tagged with BubbleTextId is trimmed. A value of -1 means every
        // child is measured as non-text.
        val textIndex = measurables.indexOfFirst { it.layoutId == BubbleTextId }
        val pad = BubbleTextPad.roundToPx()
        val placeables = arrayOfNulls<Placeable>(n)
        var text: Placeable? = null
        var tight: Extent? = null
        val width = when {
            // A fixed width leaves nothing to choose, so no intrinsics are queried.
            constraints.hasFixedWidth -> constraints.maxWidth
            constraints.hasBoundedWidth -> {
                val limit = constraints.maxWidth
                var w = constraints.minWidth
                for (i in 0 until n) {
                    if (i != textIndex) {
                        w = maxOf(w, measurables[i].maxIntrinsicWidth(Constraints.Infinity))
                    }
                }
                if (textIndex >= 0) {
                    val t = measurables[textIndex]
                    val intrinsic = t.maxIntrinsicWidth(Constraints.Infinity)
                    // Text that fits is not measured here. It is measured later at the final
                    // column width.
                    if (intrinsic > limit) {
                        // Text is wider than the limit, so measure it at the limit
                        // and let it wrap, then trim to its painted extent.
                        val placed = t.measure(Constraints(maxWidth = limit))
                        text = placed
                        placeables[textIndex] = placed
                        // The probe sees the width inside the padding. A 300 px box with 12 px
                        // padding gives 276, and an extent of 10 to 210 then yields a 224 px
                        // column.
                        tight = probe?.extent(placed.width - (2 * pad))
                        w = maxOf(w, if (tight != null) {
                            minOf(placed.width, ceil(tight.right - tight.left).toInt() + (2 * pad))
                        } else placed.width)
                    } else {
                        w = maxOf(w, intrinsic)
                    }
                }
                w.coerceIn(constraints.minWidth, limit)
            }
            else -> maxOf(constraints.minWidth, measurables.maxOfOrNull { it.maxIntrinsicWidth(Constraints.Infinity) } ?: 0)
        }

        for (i in 0 until n) {
            if (placeables[i] == null) {
                placeables[i] = if (i == textIndex) {
                    // Text measured here fills the column exactly, so it is never shifted.
                    measurables[i].measure(Constraints.fixedWidth(width))
                } else {
                    measurables[i].measure(Constraints(maxWidth = width))
                }
            }
        }

        // When the text box is wider than the column, shift it so that its
        // painted extent stays inside: flush right if the text reaches the
        // right edge, otherwise drop its left slack.
        var textDx = 0
        val t = text
        if (t != null && t.width > width) {
            val baseAvail = t.width - (2 * pad)
            textDx = when {
                tight == null -> 0
                // Half a pixel of tolerance counts the text as reaching the edge. The negative
                // offset lines the box's right edge up with the column's.
                tight.right >= baseAvail - 0.5f -> width - t.width
                else -> -tight.left.roundToInt()
            }
        }

        val height = placeables.sumOf { it!!.height }.coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(width, height) {
            var y = 0
            for (i in 0 until n) {
                val p = placeables[i]!!
                // Children stack top to bottom. Non-text children sit against the right edge.
                val x = when {
                    i == textIndex -> if (p === t) textDx else 0
                    else -> width - p.width
                }
                p.place(x, y)
                y += p.height
            }
        }
    }
}
