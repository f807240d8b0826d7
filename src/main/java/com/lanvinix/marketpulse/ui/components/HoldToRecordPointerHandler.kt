package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * The hold, drag-to-cancel and drag-to-lock gesture of [HoldToRecordButton].
 *
 * Tracks the full gesture: a hold starts the recording; dragging up past [lockPx] locks it
 * (survives release), dragging past [cancelPx] left cancels it (discard), anything else stops it.
 */
internal class HoldToRecordPointerHandler(
    private val micGranted: Boolean,
    private val onNeedMic: () -> Unit,
    private val onStart: () -> Unit,
    private val onDragProgress: ((Float, Float) -> Unit)?,
    private val lockPx: Float,
    private val cancelPx: Float,
    private val onCancel: () -> Unit,
    private val onLock: () -> Unit,
    private val onFinish: () -> Unit,
    private val dragUpState: MutableFloatState,
    private val dragLeftState: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a press already consumed by another handler still
            // start this gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Without mic permission, the press only asks for it, and the rest of it is spent in
            // waitForRelease, so no recording starts from it.
            if (!micGranted) {
                onNeedMic()
                waitForRelease(down.id)
                return@awaitEachGesture
            }
            down.consume()
            // Offsets are zeroed before onStart so the UI never shows leftovers from an earlier
            // gesture.
            dragUpState.floatValue = 0f
            dragLeftState.floatValue = 0f
            onStart()
            var dy = 0f  // accumulated vertical movement (upward is negative y)
            var dx = 0f  // accumulated horizontal movement (leftward is negative x)
            var locked = false
            var cancelled = false
            // Returns true once the drag reaches the lock or cancel threshold.
            val track = { c: PointerInputChange ->
                val d = c.positionChange()
                dy += d.y; dx += d.x
                c.consume()
                dragUpState.floatValue = -dy
                dragLeftState.floatValue = -dx
                onDragProgress?.invoke(
                    (dragUpState.floatValue / lockPx).coerceIn(0f, 1f),
                    (dragLeftState.floatValue / cancelPx).coerceIn(0f, 1f),
                )
                if (-dy >= lockPx) {
                    // Lock is checked first, so a diagonal drag past both thresholds locks rather
                    // than cancels.
                    locked = true
                } else if (-dx >= cancelPx) {
                    cancelled = true
                }
                locked || cancelled
            }
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer is missing from the event, tracking stops with neither
                // flag set, which ends in onFinish.
                val ch = event.changes.find { it.id == down.id } ?: break
                // Lifting before either threshold is a plain release.
                if (!ch.pressed) { ch.consume(); break }
                if (track(ch)) break
            }
            // Offsets and progress are reset before any outcome callback, so indicators return to
            // zero whatever the result.
            dragUpState.floatValue = 0f
            dragLeftState.floatValue = 0f
            onDragProgress?.invoke(0f, 0f)
            when {
                // One action: cancel (discard) or lock (keep).
                cancelled -> { onCancel(); waitForRelease(down.id) }
                // After cancel or lock the finger is still down, so the rest of the press is spent
                // here and no new gesture starts from it.
                locked -> { onLock(); waitForRelease(down.id) }
                else -> onFinish()   // plain release
            }
        }
    }
}
