/*
 * Returns a dragged view to rest by animating its offset to zero over 180 ms, and only afterwards
 * clears the dragging flag.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun snapBack(
    anim: Animatable<Float, *>,
    dragging: MutableState<Boolean>
) {
    anim.animateTo(0f, tween(durationMillis = 180))
    dragging.value = false
}
