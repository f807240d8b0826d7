package com.lanvinix.marketpulse.v6.profile

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

// Eases the header back to -range when it has been pulled past that point.
private suspend fun animateHeaderBack(header: CollapsingHeader, range: Float) {
    // Offsets at or above -range return at once, with no animation.
    if (header.offset < -range) {
        animate(
            initialValue = header.offset,
            targetValue = -range,
            animationSpec = tween(220),
        ) { value, _ ->
            header.snapTo(value)
        }
    }
}
