/*
 * Produces the drag-to-dismiss pointer handler, running trackDrag once per gesture with the same
 * shared dragY offset, measured heightPx, zoomed flag and nav.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import com.lanvinix.marketpulse.v6.NavState

import kotlinx.coroutines.CoroutineScope

/**
 * Drag-down-to-dismiss: tracks the finger and moves the photo directly (1:1) with snapTo on [dragY].
 */
internal fun dragGestureHandler(
    coroutineScope: CoroutineScope,
    dragY: Animatable<Float, AnimationVector1D>,
    heightPx: MutableFloatState,
    zoomed: MutableState<Boolean>,
    nav: NavState,
): PointerInputEventHandler =
    PointerInputEventHandler {
        // This restarts after all pointers lift, so each new touch begins a fresh trackDrag with
        // reset counters.
        awaitEachGesture {
            trackDrag(coroutineScope, dragY, heightPx, zoomed, nav)
        }
    }
