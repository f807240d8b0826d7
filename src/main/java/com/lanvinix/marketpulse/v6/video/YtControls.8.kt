package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp

/**
 * One pointer session for video gestures, decided by travel direction
 * relative to a single slop:
 *  • two fingers  → pinch-to-zoom, switching from a pending drag (the
 *                   reported drag is then cancelled via onDragEnd(0)).
 *                   All changes are consumed while pinching.
 *  • horizontal   → consumes and emits nothing until release, so an
 *                   outer handler can claim the swipe.
 *  • vertical     → streams onDrag(totalDy) then onDragEnd.
 *  • zoomed drag  → pans via onTransform; a fast release returns the
 *                   fling velocity.
 * Stationary past [holdMs] starts a hold; release ends it.
 */
internal suspend fun AwaitPointerEventScope.videoGesture(
    slop: Float,
    holdMs: Long,
    zoomed: () -> Boolean,
    onDown: () -> Unit,
    onTap: (Offset) -> Unit,
    onHold: (Boolean) -> Unit,
    onTransform: (zoom: Float, pan: Offset) -> Unit,
    onDrag: (totalDy: Float) -> Unit,
    onDragEnd: (totalDy: Float) -> Unit,
): Offset? {
    // Starts even if a child already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    onDown()
    var total = Offset.Zero
    val velocity = VelocityTracker()
    velocity.addPosition(down.uptimeMillis, down.position)
    // 0 pending · 1 vertical drag · 2 horizontal (ignored) · 3 pinch ·
    // 4 holding · 5 zoomed pan
    var mode = 0
    var holdFired = false
    while (true) {
        val event = if (mode == 0) {
            // Only the pending mode can time out into a hold; once a mode is chosen, waits are
            // unbounded.
            withTimeoutOrNull(holdMs) { awaitPointerEvent() }
        } else {
            awaitPointerEvent()
        }
        if (event == null) {
            // Stationary past holdMs: start a hold.
            onHold(true)
            holdFired = true
            mode = 4
            continue
        }
        val count = event.changes.count { it.pressed }
        // Two or more fingers switch to pinch, cancelling a vertical drag.
        if (count >= 2 && mode != 4) {
            if (mode == 1) onDragEnd(0f)
            mode = 3
        }
        if (mode == 3) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            if (zoom != 1f || pan != Offset.Zero) onTransform(zoom, pan)
            event.changes.forEach { it.consume() }
            // Lifting one finger keeps the pinch going; the session ends only once every finger is
            // up.
            if (count == 0) return null
            continue
        }
        // Follows the first finger, falling back to any change if it has gone from the event.
        val change = event.changes.firstOrNull { it.id == down.id }
            ?: event.changes.first()
        if (!change.pressed) {
            when (mode) {
                0 -> onTap(change.position)
                1 -> onDragEnd(total.y)
                4 -> if (holdFired) onHold(false)
                5 -> {
                    // Zoomed pan: a fast enough release hands back its velocity.
                    velocity.addPosition(change.uptimeMillis, change.position)
                    val v = velocity.calculateVelocity()
                    val fling = Offset(v.x, v.y)
                    // The 400 dp threshold is converted to pixels for this density.
                    return if (fling.getDistance() > 400.dp.toPx()) fling else null
                }
            }
            return null
        }
        val step = change.positionChange()
        total += step
        velocity.addPosition(change.uptimeMillis, change.position)
        if (mode == 0 && total.getDistance() > slop) {
            if (zoomed()) {
                // Zoomed drag pans. Pointer slop is pixels — rebase past it
                // so panning eases in instead of jumping a slop's worth.
                val d = total.getDistance()
                // Rebases the pan past the slop: with slop 10 and total length 14, the pan is
                // scaled by 4/14, giving 4 px in the drag's direction.
                onTransform(1f, total * ((d - slop) / d))
                change.consume()
                mode = 5
                continue
            }
            // Equal travel on both axes counts as horizontal.
            mode = if (kotlin.math.abs(total.y) > kotlin.math.abs(total.x)) 1 else 2
        }
        when (mode) {
            5 -> { onTransform(1f, step); change.consume() }
            1 -> { onDrag(total.y); change.consume() }
        }
    }
}

/** Decay glide of a fling; stops as soon as the view is no longer zoomed. */
private suspend fun flingPan(
    velocity: Offset,
    decay: DecayAnimationSpec<Float>,
    zoomed: () -> Boolean,
    onPan: (Offset) -> Unit,
) {
    val speed = velocity.getDistance()
    // Zero speed returns early, which also avoids dividing by zero below.
    if (speed <= 0f) return
    val dir = velocity / speed
    var last = 0f
    AnimationState(0f, speed).animateDecay(decay) {
        if (!zoomed()) {
            cancelAnimation()
            return@animateDecay
        }
        // The decay value is cumulative distance, so only the change since the last frame is
        // applied.
        val delta = value - last
        last = value
        onPan(dir * delta)
    }
}
