/*
 * Tracks a press-and-hold on a danger button. The first pointer down sets the shared flag. Each
 * later event for that same pointer is then consumed and checked. The flag is cleared once the
 * pointer lifts, stops being reported, or moves outside the element.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Keeps [pressed] set while the first pointer stays down inside the bounds. */
internal suspend fun AwaitPointerEventScope.awaitDangerPress(pressed: MutableState<Boolean>) {
    // With requireUnconsumed = false, a down that another handler has already consumed still
    // starts the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    pressed.value = true
    var inside = true
    do {
        val event = awaitPointerEvent()
        // Events are matched by the first pointer's id, so other fingers are ignored. A null
        // result means that pointer is no longer reported.
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null) {
            inside = false
        } else {
            change.consume()
            if (!change.pressed) {
                inside = false
            } else {
                val p = change.position
                // Position is relative to the element, so with a width of 100, x = 100 stays
                // inside while x = 101 or x = -1 ends the press.
                if (p.x < 0 || p.y < 0 || p.x > size.width || p.y > size.height) {
                    inside = false
                }
            }
        }
    } while (inside)
    pressed.value = false
}
