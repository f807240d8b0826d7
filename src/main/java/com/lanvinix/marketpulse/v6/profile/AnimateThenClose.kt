/*
 * Animates the shown value to 0 over 200 ms, then calls onClose.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Animates [shown] to 0, then fires [onClose].
 */
suspend fun animateThenClose(
    shown: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
) {
    shown.animateTo(0f, tween(200, easing = FastOutSlowInEasing))
    // Reached only once animateTo completes; a cancelled animation throws, skipping this.
    onClose()
}
