/*
 * Swallows finger movement during one gesture, so drag handlers such as a back swipe see it as
 * already consumed. The down event and unmoved changes are left alone, so taps still get through.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

internal suspend fun AwaitPointerEventScope.blockBackSwipeGesture() {
    // requireUnconsumed = false lets the loop start even when a child has already consumed the
    // down.
    awaitFirstDown(
        requireUnconsumed = false
    )

    do {
        val pointerEvent = awaitPointerEvent()

        pointerEvent.changes.forEach { change ->
            if (change.positionChange() != Offset.Zero) {
                change.consume()
            }
        }
    } while (pointerEvent.changes.any { it.pressed })
}
