package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapDragY(
    dragY: Animatable<Float, AnimationVector1D>,
    y: Float
) {
    // Jumps without animating and stops any animation already running on dragY.
    dragY.snapTo(y)
}
