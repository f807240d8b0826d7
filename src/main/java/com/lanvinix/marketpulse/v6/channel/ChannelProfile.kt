package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

/** Animates the profile header back to its collapsed state. */
internal suspend fun collapseProfileHeader(progress: MutableFloatState) {
    // It starts from the current value, so a partly open header closes smoothly in 200 ms.
    animate(progress.floatValue, 0f, animationSpec = tween(200)) { v, _ -> progress.floatValue = v }
}
