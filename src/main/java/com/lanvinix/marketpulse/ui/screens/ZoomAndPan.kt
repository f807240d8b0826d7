package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Handles one gesture on the zoomable image: pinch zooms and pans with two or
 * more fingers, and a single finger pans while the image is zoomed in. Returns
 * once no pointer is pressed any more.
 */
internal suspend fun AwaitPointerEventScope.zoomAndPan(
    ratioState: State<Float>,
    scale: androidx.compose.runtime.MutableFloatState,
    offset: MutableState<Offset>
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressedCount = event.changes.count { it.pressed }
        if (pressedCount == 0) break
        // Size is read on every event, so a layout change in the middle of a gesture is picked up.
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        if (pressedCount > 1) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid(useCurrent = false)
            // `centroid` lives in pointer-local space with origin at
            // the top-left; shift to be relative to the composable's
            // centre so we can pivot the zoom around the finger.
            val cx = if (centroid.x.isNaN()) 0f else centroid.x - w / 2f
            val cy = if (centroid.y.isNaN()) 0f else centroid.y - h / 2f

            // Compute zoom delta so the offset adjusts around the
            // pinch centroid (keeps the content under the fingers
            // visually anchored).
            val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
            // This guards against dividing by zero when the starting scale is 0; after that,
            // coerceIn keeps the scale at 1 or above.
            val scaleDelta = if (scale.floatValue > 0f) newScale / scale.floatValue else 1f
            scale.floatValue = newScale
            // Example: cx=100, offset.x=0, scaleDelta=2 gives 100 + (0-100)*2 = -100 before pan,
            // so the point under the fingers stays put.
            val newOffsetX = cx + (offset.value.x - cx) * scaleDelta + pan.x
            val newOffsetY = cy + (offset.value.y - cy) * scaleDelta + pan.y
            offset.value = clampOffset(Offset(newOffsetX, newOffsetY), newScale, w, h, ratioState.value)
            // Every change is consumed so parent scroll handlers don't also move during a pinch.
            event.changes.forEach { it.consume() }
        } else if (scale.floatValue > 1.01f) {
            // Drag-pan when zoomed in even with one finger.
            val pan = event.calculatePan()
            // A zero pan is skipped without consuming, which leaves taps free for click handlers.
            if (pan != androidx.compose.ui.geometry.Offset.Zero) {
                offset.value = clampOffset(offset.value + pan, scale.floatValue, w, h, ratioState.value)
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
    } while (true)
}
