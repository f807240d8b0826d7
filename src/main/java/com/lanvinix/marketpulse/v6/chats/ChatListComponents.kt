/*
 * Provides two chat-list layout helpers: a modifier that paints a thin separator along the bottom
 * edge, offset from the leading side, and a measure policy that widens folder tabs to fill a
 * minimum row width. Both depend only on their arguments and ChatListDims, and they share no
 * state.
 */
@file:JvmName("ChatListDimsKt")

package com.lanvinix.marketpulse.v6.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Draws a hairline separator along the bottom edge, inset by
 * ChatListDims.SeparatorStart on the leading side (left LTR, right RTL).
 */
fun Modifier.dialogSeparator(show: Boolean, color: Color): Modifier {
    if (!show) return this
    return drawBehind {
        // The thickness is 0.6dp converted to pixels, so it scales with screen density and can be
        // thinner than one dp.
        val h = 0.6.dp.toPx()
        val offset = ChatListDims.SeparatorStart.toPx()
        // In RTL the rect starts at x=0 and its width leaves out the offset, so the gap sits on
        // the right edge instead.
        val startX = if (layoutDirection == LayoutDirection.Rtl) 0f else offset
        // The width is clamped at zero, so a row narrower than the offset gets a zero-width rect.
        drawRect(
            color = color,
            topLeft = Offset(startX, size.height - h),
            size = Size((size.width - offset).coerceAtLeast(0f), h),
        )
    }
}

/**
 * The folder tab row: when the tabs' natural widths sum to less than
 * [minWidth], every tab grows by an equal share of the remainder. Tabs are
 * placed side by side and centred vertically.
 */
@Composable
fun FolderTabsRow(
    minWidth: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The policy object is rebuilt only when minWidth changes.
    val mp = remember(minWidth) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val minH = constraints.minHeight.coerceAtLeast(0)
                val maxH = if (constraints.hasBoundedHeight) {
                    constraints.maxHeight
                } else {
                    Constraints.Infinity
                }
                // Each tab's natural width is its max intrinsic width at the available height,
                // which is Infinity when the height is unbounded.
                val natural = measurables.map { it.maxIntrinsicWidth(maxH) }
                val total = natural.sum()
                val widthBound = minWidth.roundToPx().coerceAtLeast(0)
                // Integer division drops the remainder. For example, a 300px target with three
                // tabs totalling 250px gives each tab 16px extra, for 298px in all. If there are
                // no tabs, or the tabs already fill the target, they get nothing extra.
                val extra = if (measurables.isEmpty() || total >= widthBound) {
                    0
                } else {
                    (widthBound - total) / measurables.size
                }
                val placeables = measurables.mapIndexed { i, m ->
                    val w = natural[i] + extra
                    m.measure(
                        Constraints(
                            minWidth = w,
                            maxWidth = w,
                            minHeight = minH,
                            maxHeight = maxH,
                        )
                    )
                }
                val width = placeables.sumOf { it.width }.coerceAtLeast(constraints.minWidth)
                // With no tabs, the height falls back to minH.
                val height =
                    placeables.maxOfOrNull { it.height }?.coerceAtLeast(minH) ?: minH
                return layout(width, height) {
                    var x = 0
                    for (p in placeables) {
                        // placeRelative mirrors x in RTL, so tabs run from the leading edge. Each
                        // tab is centred vertically within the tallest tab's height.
                        p.placeRelative(x, (height - p.height) / 2)
                        x += p.width
                    }
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = mp)
}
