/*
 * Runs one gesture: it waits for a press, treats early movement as horizontal (given up) or
 * vertical, then moves dragY by each vertical delta. On release it either dismisses through
 * settleAfterFling or springs back through returnToRest. Every animation is launched in
 * coroutineScope because this scope only awaits pointer events.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker

import com.lanvinix.marketpulse.v6.NavState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * One gesture of the drag-to-dismiss handler: follows a vertical drag and launches the
 * snap, settle or return animations in [coroutineScope].
 */
internal suspend fun AwaitPointerEventScope.trackDrag(
    coroutineScope: CoroutineScope,
    dragY: Animatable<Float, AnimationVector1D>,
    heightPx: MutableFloatState,
    zoomed: MutableState<Boolean>,
    nav: NavState,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The height is stored for settleAfterFling's off-screen target and for the close threshold;
    // coercing to at least 1 keeps both nonzero.
    heightPx.floatValue = size.height.toFloat().coerceAtLeast(1f)
    val slop = viewConfiguration.touchSlop
    val vt = VelocityTracker()
    vt.addPosition(down.uptimeMillis, down.position)

    var horizontal = 0f
    var vertical = 0f
    var isVerticalDrag = false

    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } > 1) break
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        // Before the drag is claimed, a change already consumed by another handler ends this
        // gesture.
        if (!isVerticalDrag && change.isConsumed) break

        val d = change.positionChange()
        vt.addPosition(change.uptimeMillis, change.position)

        if (!isVerticalDrag) {
            horizontal += d.x
            vertical += d.y
            if (abs(horizontal) > slop &&
                abs(horizontal) > abs(vertical)
            ) {
                // Mostly horizontal movement: leave the gesture to other handlers.
                break
            }
            // Vertical must beat horizontal by 1.3x: 20 px down with 16 px sideways does not
            // qualify, since 20 < 20.8.
            if (abs(vertical) > slop &&
                abs(vertical) > abs(horizontal) * 1.3f
            ) {
                // While zoomed, the drag is never claimed and dragY stays where it is.
                if (!zoomed.value) isVerticalDrag = true
            }
        }

        if (isVerticalDrag) {
            change.consume()
            val dy = d.y
            coroutineScope.launch { snapDragBy(dragY, dy) }
        }
    }

    if (isVerticalDrag) {
        val v = vt.calculateVelocity().y
        // Closes past 16% of the height or above 1400 px/s: on a 2000 px screen, a 330 px drag
        // closes.
        val shouldClose =
            abs(dragY.value) > heightPx.floatValue * 0.16f || abs(v) > 1400f
        coroutineScope.launch {
            if (shouldClose) {
                settleAfterFling(dragY, v, nav, heightPx)
            } else {
                returnToRest(dragY)
            }
        }
    }
}
