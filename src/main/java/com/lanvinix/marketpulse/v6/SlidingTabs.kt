package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Dp
import kotlin.math.abs
import kotlin.math.floor

/**
 * Tracks the layout of a tab row's host and of each tab, so an indicator can be drawn
 * between the bounds of neighbouring tabs.
 */
class SlidingTabs {
    internal var host: LayoutCoordinates? = null
    /**
     * Keyed by tab index. Entries are only overwritten, never removed, so drawing rechecks
     * isAttached.
     */
    internal val tabs = HashMap<Int, LayoutCoordinates>()
}

@Composable
fun rememberSlidingTabs(): SlidingTabs = remember { SlidingTabs() }

fun Modifier.slidingTab(state: SlidingTabs, index: Int): Modifier =
    onPlaced { state.tabs[index] = it }

/**
 * Draws [color] as a rounded rect at the bounds interpolated between the tab at floor([position])
 * and the next one, in host-local pixels. [position] is read at draw time.
 */
fun Modifier.slidingHost(
    state: SlidingTabs,
    count: Int,
    position: () -> Float,
    color: Color,
    radius: Dp,
): Modifier = onPlaced { state.host = it }.drawBehind {
    // Nothing is drawn until the host has been placed and is still attached.
    val host = state.host?.takeIf { it.isAttached } ?: return@drawBehind
    if (count <= 0) return@drawBehind
    // Clamping keeps overscroll from moving the indicator past the first or last tab.
    val t = position().coerceIn(0f, (count - 1).toFloat())
    val l = floor(t).toInt().coerceIn(0, count - 1)
    // On the last tab r equals l, so the indicator rests on that tab alone. E.g. position 1.25
    // gives l=1, r=2, f=0.25.
    val r = (l + 1).coerceAtMost(count - 1)
    val f = t - l
    val leftTab = state.tabs[l]?.takeIf { it.isAttached } ?: return@drawBehind
    // An unplaced right tab falls back to the left one, so the left tab's bounds are drawn.
    val rightTab = (state.tabs[r]?.takeIf { it.isAttached } ?: leftTab)
    // Passing false keeps a tab's full bounds even where a parent clips it.
    val a = host.localBoundingBoxOf(leftTab, false)
    val b = host.localBoundingBoxOf(rightTab, false)
    val left = a.left + (b.left - a.left) * f
    val right = a.right + (b.right - a.right) * f
    val top = a.top + (b.top - a.top) * f
    val bottom = a.bottom + (b.bottom - a.bottom) * f
    val corner = radius.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top),
        cornerRadius = CornerRadius(corner),
    )
}

/** Closeness of [p] to [index]: `1 - |p - index|`, clamped to 0..1. */
fun tabCloseness(p: Float, index: Int): Float =
    (1f - abs(p - index)).coerceIn(0f, 1f)

/** The tab tint at [closeness]: lerp from [off] to [on]. */
fun tabColor(off: Color, on: Color, closeness: Float): Color =
    lerp(off, on, closeness)
