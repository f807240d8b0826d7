package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Applies one drag delta directly to the Animatable, keeping the finger glued to the photo.
 */
internal suspend fun snapDragBy(dragY: Animatable<Float, AnimationVector1D>, dy: Float) {
    // snapTo skips animation and cancels any running animateTo, so the photo follows the finger at
    // once.
    dragY.snapTo(dragY.value + dy)
}
