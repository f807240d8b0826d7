package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Zoom + pan gesture loop for a photo. Runs inside a `pointerInput` block until every pointer
 * is released; [ratio] is passed on to [zoomClamp] to keep the offset in bounds.
 */
suspend fun AwaitPointerEventScope.zoomAndPan(scale: MutableFloatState,
                                              offset: MutableState<Offset>,
                                              ratio: Float) {
    // The gesture starts even if a child already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        val pointers = event.changes.count { it.pressed }
        if (pointers > 1) {
            // Pinch zoom about the pointers' centroid, measured from the view's center.
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val center = event.calculateCentroid(useCurrent = false)
            // A NaN centroid falls back to the view's center.
            val cx = if (center.x.isNaN()) 0f else center.x - w / 2f
            val cy = if (center.y.isNaN()) 0f else center.y - h / 2f
            val old = scale.floatValue
            val new = (old * zoom).coerceIn(1f, 5f)
            // k is the zoom actually applied after clamping: old 4 times zoom 1.5 clamps to 5, so
            // k is 1.25. The guard avoids dividing by zero.
            val k = if (old > 0f) new / old else 1f
            scale.floatValue = new
            // Scaling the offset's distance from the centroid by k keeps the content under the
            // fingers in place.
            val adjusted = Offset(
                cx + (offset.value.x - cx) * k + pan.x,
                cy + (offset.value.y - cy) * k + pan.y
            )
            offset.value = zoomClamp(ratio, adjusted, new, w, h)
            event.changes.forEach { it.consume() }
        } else if (scale.floatValue > 1.01f) {
            // Single-finger pan only while zoomed in.
            val pan = event.calculatePan()
            if (pan != Offset.Zero) {
                offset.value = zoomClamp(ratio, offset.value + pan, scale.floatValue, w, h)
                // At scale 1.01 or below nothing is consumed, so an enclosing scroller can still
                // take single-finger drags.
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
        event = awaitPointerEvent()
    }
}
