/*
 * Slides the offset all the way to heightPx over 180 ms, then calls onClose once that animation
 * has finished.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween

internal suspend fun dismissDrag(
    anim: Animatable<Float, *>,
    heightPx: Float,
    onClose: () -> Unit
) {
    anim.animateTo(heightPx, tween(durationMillis = 180))
    onClose()
}
