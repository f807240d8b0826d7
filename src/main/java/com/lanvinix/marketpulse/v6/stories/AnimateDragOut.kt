package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateDragOut(
    dragY: Animatable<Float, AnimationVector1D>,
    heightPx: Float,
    onClose: () -> Unit
) {
    // onClose waits for this 180 ms slide; cancellation skips it.
    dragY.animateTo(heightPx, tween(durationMillis = 180))
    onClose()
}
