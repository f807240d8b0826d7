package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Maps the pointer's vertical position to a 0..1 value (top = 1, bottom = 0),
// starting at the first down and following the drag until the pointer is released.
internal suspend fun AwaitPointerEventScope.sizeSliderPointerInput(
    heightPx: Float,
    onChange: (Float) -> Unit,
) {
    val down = awaitFirstDown()
    fun set(y: Float) {
        // Clamped because the drag can leave the slider. With heightPx 200, y 50 gives 0.75 and y
        // 250 gives 0.
        onChange((1f - y / heightPx).coerceIn(0f, 1f))
    }
    set(down.position.y)
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        // Releasing the pointer ends the drag.
        if (!change.pressed) break
        set(change.position.y)
        change.consume()
    }
}
