/*
 * Maps a press and drag on the track to a playback position in milliseconds, sharing the drag flag
 * and the thumb fraction with the caller through state objects. In each gesture the start callback
 * runs once, the scrub callback runs on the press and on every move, and the end callback runs
 * once with the last fraction.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

// Seek bar pointer handler on the full-width track. When seeking is allowed,
// one pointer stream drives the drag state, the thumb fraction and the
// scrub callbacks (start, move, end) through [awaitEachGesture].
internal class SeekBarPointerHandler(
    private val canSeek: Boolean,
    private val durationMs: Int,
    private val dragging: MutableState<Boolean>,
    private val scrubStart: State<() -> Unit>,
    private val dragFrac: MutableFloatState,
    private val scrub: State<(Int) -> Unit>,
    private val scrubEnd: State<(Int) -> Unit>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (canSeek) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // consume the press
                down.consume()
                // The width is floored at 1 so that a track with zero size cannot divide by zero.
                val w = size.width.toFloat().coerceAtLeast(1f)
                dragging.value = true
                scrubStart.value()
                // For example, a press at x=150 on a 300px track gives 0.5, so with a 60000 ms
                // duration the position is 30000 ms. Presses outside the track clamp to 0 or 1.
                dragFrac.floatValue = (down.position.x / w).coerceIn(0f, 1f)
                scrub.value((dragFrac.floatValue * durationMs).toInt())
                var change = down
                while (true) {
                    val event = awaitPointerEvent()
                    // If the tracked pointer is missing from an event, the loop stops early, but
                    // the end callback still runs.
                    change = event.changes.firstOrNull { it.id == change.id } ?: break
                    if (!change.pressed) {
                        change.consume()
                        break
                    }
                    if (change.positionChange() != Offset.Zero) {
                        dragFrac.floatValue =
                            (change.position.x / w).coerceIn(0f, 1f)
                        scrub.value((dragFrac.floatValue * durationMs).toInt())
                    }
                    change.consume()
                }
                // This runs both on release and when the pointer is lost, so scrubEnd always
                // receives the last clamped fraction.
                dragging.value = false
                scrubEnd.value((dragFrac.floatValue * durationMs).toInt())
            }
        }
    }
}
