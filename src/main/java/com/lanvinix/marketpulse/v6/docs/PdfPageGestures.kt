/*
 * Runs one gesture loop per touch sequence and writes zoom and pan into the caller's scale and
 * offset states. Events with two or more pressed pointers rescale around their centroid, so the
 * point under the fingers stays put. Events with one pointer drag the page only while the scale
 * exceeds 1.01. Each new offset is passed through clampPan with the current size and ratioState.
 */
package com.lanvinix.marketpulse.v6.docs

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

/** Pinch zoom + pan for one PDF page; a single pointer pans only while zoomed in. */
internal suspend fun PointerInputScope.pdfPageGestures(
    ratioState: State<Float>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    awaitEachGesture {
        // With requireUnconsumed = false, a down already consumed elsewhere still starts the
        // gesture.
        awaitFirstDown(requireUnconsumed = false)
        while (true) {
            val event = awaitPointerEvent()
            val pointers = event.changes.count { it.pressed }
            // The loop ends once every pointer is lifted.
            if (pointers == 0) break
            val w = size.width.toFloat()
            val h = size.height.toFloat()
            if (pointers > 1) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                val centroid = event.calculateCentroid(useCurrent = false)
                // The centroid is made relative to the page centre, falling back to the centre
                // when it is NaN.
                val cx = if (centroid.x.isNaN()) 0f else centroid.x - w / 2f
                val cy = if (centroid.y.isNaN()) 0f else centroid.y - h / 2f
                val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
                // This is the zoom factor actually applied after clamping. For example, with scale
                // 4 and zoom 1.5, newScale is clamped to 5, so applied is 1.25.
                val applied = if (scale.floatValue > 0f) newScale / scale.floatValue else 1f
                scale.floatValue = newScale
                // Scaling the offset about the centroid keeps it fixed. For example, with offset
                // 0, cx 100 and applied 2, the result is -100 before pan is added.
                offset.value = clampPan(
                    Offset(
                        (offset.value.x - cx) * applied + cx + pan.x,
                        (offset.value.y - cy) * applied + cy + pan.y,
                    ),
                    newScale, w, h, ratioState.value,
                )
                // All changes are consumed, so outer handlers ignore the pinch.
                event.changes.forEach { it.consume() }
            } else if (scale.floatValue > 1.01f) {
                val pan = event.calculatePan()
                if (pan != Offset.Zero) {
                    offset.value = clampPan(
                        offset.value + pan,
                        scale.floatValue, w, h, ratioState.value,
                    )
                    // Only the changes that moved are consumed.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            }
        }
    }
}
