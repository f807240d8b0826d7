package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

private suspend fun animateDragBack(
    dragY: Animatable<Float, AnimationVector1D>,
    dragging: MutableState<Boolean>
) {
    // dragging clears only after the 180 ms return ends; cancellation leaves it true.
    dragY.animateTo(0f, tween(durationMillis = 180))
    dragging.value = false
}
