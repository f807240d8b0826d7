/*
 * Lets a horizontal drag across the value chart select the data point nearest the finger, writing
 * its index into sel. Each gesture is screened first: an event for another pointer or a still
 * press past the long-press timeout drops it, and mostly vertical movement is left alone. Once the
 * gesture is grabbed, events are consumed and x is clamped to the chart width before nearestIndex
 * maps it to a point.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lanvinix.marketpulse.net.ValuePoint

internal suspend fun PointerInputScope.portfolioValueChartPointerHandler(
    data: List<ValuePoint>,
    padStartPx: Float,
    padEndPx: Float,
    tMin: Long,
    tSpan: Float,
    sel: MutableState<Int>,
) {
    fun pickNearest(x: Float) {
        sel.value = nearestIndex(data, x, size.width, padStartPx, padEndPx, tMin, tSpan)
    }
    val touchSlop = viewConfiguration.touchSlop
    val longPressMs = viewConfiguration.longPressTimeoutMillis
    // With a touch slop of 8 px the dead zone is 6 px: moving 7 px across and 3 px down grabs,
    // while moving 3 px across and 7 px down gives up.
    val entryBiasPx = touchSlop * 0.75f
    awaitEachGesture {
        val first = awaitFirstDown(requireUnconsumed = false)
        val immediate = withTimeoutOrNull(longPressMs) {
            awaitPointerEvent(PointerEventPass.Initial).changes.any { it.id == first.id }
        }
        // Null means no event came before the timeout, so the gesture only waits for a release and
        // ends without selecting.
        when (immediate) {
            true -> Unit
            false -> return@awaitEachGesture
            null -> do {
                if (awaitPointerEvent().changes.any { !it.pressed }) return@awaitEachGesture
            } while (true)
        }
        val downPos = first.position
        var grabbed = false
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pressed = event.changes.firstOrNull { it.id == first.id } ?: break
            if (!grabbed) {
                val dx = kotlin.math.abs(pressed.position.x - downPos.x)
                val dy = kotlin.math.abs(pressed.position.y - downPos.y)
                when {
                    dx < entryBiasPx && dy < entryBiasPx -> if (!pressed.pressed) break
                    dx > dy -> grabbed = true
                    else -> return@awaitEachGesture
                }
            }
            if (grabbed) {
                pressed.consume()
                // sel keeps the last picked index after release, and nothing here resets it.
                if (!pressed.pressed) break
                pickNearest(pressed.position.x.coerceIn(0f, size.width.toFloat()))
            }
        } while (true)
    }
}
