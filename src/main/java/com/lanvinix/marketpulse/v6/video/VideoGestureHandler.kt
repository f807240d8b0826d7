/*
 * Sends each gesture on the video surface through videoGesture, passing its events to callbacks
 * that are read from State objects, and turns a release velocity into a launched inertial pan. A
 * shared reference holds that pan's job, so the next press can cancel it before a new gesture is
 * handled. detectVideoGestures builds one handler for the pointer-input block and runs it once for
 * each gesture.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// One pointer entry handles all video gestures (videoGesture):
//  • tap, hold, pinch-zoom + pan and drag are reported through the callbacks.
//  • a release velocity returned by videoGesture starts an inertial pan.
internal class VideoGestureHandler(
    private val slop: Float,
    private val holdMs: Long,
    private val maxFling: Float,
    private val fling: Ref.ObjectRef<Job>,
    private val coroutineScope: CoroutineScope,
    private val isZoomed: State<Boolean>,
    private val tap: State<(Offset) -> Unit>,
    private val hold: State<(Boolean) -> Unit>,
    private val transform: State<(Float, Offset) -> Unit>,
    private val drag: State<(Float) -> Unit>,
    private val dragEnd: State<(Float) -> Unit>,
    private val decay: DecayAnimationSpec<Float>,
) {

    suspend operator fun AwaitPointerEventScope.invoke() {
        // Records whether a hold is active, so that the finally block knows if it must report the
        // hold as ended.
        var held = false
        try {
            // onDown cancels any running fling, so a new touch stops the coasting pan. onHold
            // mirrors the hold state into held before it forwards the value.
            val vel = videoGesture(
                slop, holdMs,
                zoomed = { isZoomed.value },
                onDown = { fling.element?.cancel() },
                onTap = tap.value,
                onHold = { now -> held = now; hold.value(now) },
                onTransform = transform.value,
                onDrag     = drag.value,
                onDragEnd  = dragEnd.value,
            )
            // Inertial pan from the release velocity, capped to maxFling.
            if (vel != null) {
                // This scales the velocity down to maxFling and keeps its direction. For example,
                // a velocity of (3000, 4000) has a length of 5000. With maxFling at 2500 it
                // becomes (1500, 2000).
                val seeded = kotlin.run {
                    val n = vel.getDistance()
                    if (n > maxFling) vel * (maxFling / n) else vel
                }
                // The job is stored in the shared reference so the next onDown can cancel it.
                // Because it is launched in the outer scope, it can outlive this gesture.
                fling.element = coroutineScope.launch {
                    // Each pan step from the decay is forwarded through the transform callback
                    // with a factor of 1f and the step offset.
                    flingPan(seeded, decay,
                        zoomed = { isZoomed.value },
                        onPan = { d -> transform.value(1f, d) })
                }
            }
        } finally {
            // Always release the hold, even if the gesture ended abnormally.
            if (held) hold.value(false)
        }
    }
}

/** Runs [VideoGestureHandler] for every gesture until the pointer input is cancelled. */
internal suspend fun PointerInputScope.detectVideoGestures(
    touchSlop: Float,
    longPressTimeoutMillis: Long,
    maxFlingVelocity: Float,
    decaySpec: DecayAnimationSpec<Float>,
    isZoomed: () -> Boolean,
    onTapAt: (Offset) -> Unit,
    onHoldSpeed: (Boolean) -> Unit,
    onTransform: (Float, Offset) -> Unit,
    onHorizontalDrag: (Float) -> Unit,
    onDragEnd: (Float) -> Unit,
): Unit = coroutineScope {
    // The handler gets this coroutine scope, so its fling jobs are children of the pointer-input
    // block and end when that block is cancelled.
    val handler = VideoGestureHandler(
        touchSlop, longPressTimeoutMillis, maxFlingVelocity, Ref.ObjectRef(), this,
        derivedStateOf(isZoomed), mutableStateOf(onTapAt), mutableStateOf(onHoldSpeed),
        mutableStateOf(onTransform), mutableStateOf(onHorizontalDrag), mutableStateOf(onDragEnd), decaySpec,
    )
    // awaitEachGesture restarts the handler after each gesture ends, so every new press begins a
    // fresh videoGesture run.
    awaitEachGesture { with(handler) { invoke() } }
}
