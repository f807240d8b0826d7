package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates the drag offset back to zero (cancel).
 */
internal suspend fun returnToRest(dragY: Animatable<Float, AnimationVector1D>) {
    // A new drag's snapTo cancels this return partway.
    dragY.animateTo(0f, animationSpec = tween(180))
}
