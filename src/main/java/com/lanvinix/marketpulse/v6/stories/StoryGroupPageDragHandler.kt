/*
 * Turns each touch on a story group page into one of three outcomes: a downward drag that moves
 * the page and may close it, a horizontal or upward drag that only cancels tap handling, or a
 * short tap that goes back or forward. Each press sets holding and starts hideUiAfterTap. The
 * first pointer's deltas and velocity are then tracked until it lifts. Release always clears
 * holding and hideUi before choosing close, snap back or navigation. Results reach the caller
 * through the shared state holders, dragY and the callbacks, and launched coroutines drive the
 * animations.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * heightPx sets the close distance; stories, index and progress go only to the navigation helpers.
 */
internal class StoryGroupPageDragHandler(
    private val scope: CoroutineScope,
    private val dragY: Animatable<Float, *>,
    private val heightPx: Float,
    private val holding: MutableState<Boolean>,
    private val hideUi: MutableState<Boolean>,
    private val dragging: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val onPrevGroup: () -> Boolean,
    private val index: MutableIntState,
    private val progress: MutableFloatState,
    private val stories: List<Story>,
    private val onNextGroup: () -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // A one-slot array keeps the hide job alive across gestures, so the next press can cancel
        // one that is still pending.
        val tapJob = arrayOfNulls<Job>(1)
        awaitEachGesture {
            val down = awaitFirstDown()
            val gestureStart = down.uptimeMillis
            var lastUpdateMs = down.uptimeMillis
            holding.value = true
            tapJob[0]?.cancel() // cancel job from the previous interaction, if any
            tapJob[0] = scope.launch { hideUiAfterTap(hideUi) }
            val velocityTracker = VelocityTracker()
            velocityTracker.addPosition(down.uptimeMillis, down.position)
            val slop = viewConfiguration.touchSlop
            // Accumulated drag deltas seen so far.
            var totalDx = 0f
            var totalDy = 0f
            var gestureStarted = false // set once the gesture is a downward drag
            var gestureClaimed = false // suppresses tap navigation once the gesture is a swipe or an upward drag
            var consumed = false
            // Set only while the tracked pointer is pressed in an event; an event without it ends
            // the loop.
            var stillPressed: Boolean
            // Track the first pointer until it is released or no longer reported.
            do {
                val event = awaitPointerEvent()
                stillPressed = false
                event
                    .changes
                    .firstOrNull { change -> change.id == down.id }
                    ?.let { change ->
                        velocityTracker.addPosition(change.uptimeMillis, change.position)
                        if (change.pressed) {
                            val delta = change.positionChange()
                            totalDx += delta.x
                            totalDy += delta.y
                            // The axis is decided once per gesture. With slop 8, dx 10 and dy -20,
                            // absDy 20 beats both slop and absDx, and because dy is negative the
                            // gesture is claimed without dragging.
                            if (!gestureStarted && !gestureClaimed) {
                                // axis analysis based on total movement so far
                                val absDy = abs(totalDy)
                                val absDx = abs(totalDx)
                                when {
                                    absDy > slop && absDy > absDx -> {
                                        // mostly vertical
                                        if (totalDy > 0) {
                                            gestureStarted = true // dragging down -> dismiss
                                            dragging.value = true
                                        } else {
                                            gestureClaimed = true // dragging up -> disengage
                                        }
                                    }

                                    // Reached only when the vertical test fails. With dx 12, dy 5
                                    // and slop 8, the gesture is horizontal and the pending hide
                                    // is dropped.
                                    absDx > slop -> {
                                        // mostly horizontal -> not a story tap
                                        holding.value = false
                                        tapJob[0]?.cancel()
                                        hideUi.value = false
                                        gestureClaimed = true
                                    }
                                }
                            }
                            if (gestureStarted) {
                                // Consuming marks the change so that handlers which check
                                // consumption skip it while the page is being pulled.
                                change.consume()
                                // Moving back up past the start clamps to 0, so the page is never
                                // pulled above its rest position.
                                val pullDistance: Float = totalDy.coerceAtLeast(0f)
                                // Each move launches a new animation toward the cumulative
                                // distance, not toward the step since the last event.
                                scope.launch { dragTo(anim = dragY, pullDistance = pullDistance) }
                            }
                            stillPressed = true
                        } else {
                            lastUpdateMs = change.uptimeMillis
                            // Records whether another handler consumed the release; a consumed
                            // release is not treated as a tap.
                            consumed = change.isConsumed
                        }
                    }
            } while (stillPressed)
            // On release, cancel the deferred hide and unfreeze before navigating.
            tapJob[0]?.cancel()
            holding.value = false
            hideUi.value = false
            // Gesture end analysis
            if (gestureStarted) {
                val velocity =
                    velocityTracker
                        .calculateVelocity()
                // With heightPx 2000, the page closes past 400 px, or on a downward fling faster
                // than 1400 px/s at any distance.
                val shouldClose = dragY.value > heightPx * 0.20f || velocity.y > 1400f
                if (shouldClose) {
                    scope.launch {
                        dismissDrag(
                            anim = dragY,
                            heightPx = heightPx,
                            onClose = onClose,
                        )
                    }
                } else {
                    scope.launch { snapBack(anim = dragY, dragging = dragging) }
                }
            } else {
                // If the pointer vanished without a release event, lastUpdateMs still holds the
                // press time and the duration is 0.
                val duration = lastUpdateMs - gestureStart
                // short holding: a tap, not a long press, and not a press that became a drag
                if (!gestureClaimed && !consumed && duration < 300) {
                    // the tap zone by the x of the pointer on the down
                    if (down.position.x < size.width * 0.30f) {
                        // The left 30 percent goes back: with width 1000, a press at x 250 calls
                        // prev and one at x 300 goes next.
                        prev(onPrevGroup, index, progress)
                    } else {
                        storyGroupPageNext(stories, onNextGroup, index)
                    }
                }
            }
        }
    }
}
