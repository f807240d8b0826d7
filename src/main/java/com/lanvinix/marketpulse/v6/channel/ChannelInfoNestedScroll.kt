package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Lets a scroll of the info card collapse the profile header, and (when allowed) expand it again
 * once the content is scrolled to the top.
 */
internal class ChannelInfoNestedScroll(
    private val rangePx: Float, private val progress: MutableFloatState,
    private val canExpand: Boolean, private val scroll: ScrollState,
) : NestedScrollConnection {
    /**
     * An upward drag collapses the header before the content scrolls. With rangePx 300 and
     * progress 0.5, a drag of -200 clamps to 0, consumes -150 and leaves -50 for the content.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
        if (available.y < 0f && progress.floatValue > 0f) {
            val prev = progress.floatValue; val next = (prev + available.y / rangePx).coerceAtLeast(0f)
            progress.floatValue = next; Offset(0f, (next - prev) * rangePx)
        } else Offset.Zero

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
        if (canExpand && available.y > 0f && source == NestedScrollSource.UserInput && scroll.value == 0) {
            val prev = progress.floatValue; val next = (prev + available.y / rangePx).coerceAtMost(1f)
            progress.floatValue = next; Offset(0f, (next - prev) * rangePx)
        } else Offset.Zero

    // Settles a partially open header on release: a fast fling decides the direction, otherwise it
    // opens above 0.45 and closes below.
    override suspend fun onPreFling(available: Velocity): Velocity {
        val p = progress.floatValue
        // A fully open or fully closed header leaves the fling to the content.
        if (p <= 0f || p >= 1f) return Velocity.Zero
        val target = when {
            available.y > 700f -> 1f   // flung open
            available.y < -700f -> 0f  // flung closed
            p > 0.45f -> 1f
            else -> 0f
        }
        animate(progress.floatValue, target, animationSpec = tween(220)) { v, _ -> progress.floatValue = v }
        // Consuming the whole velocity stops the content from also flinging.
        return available
    }
}
