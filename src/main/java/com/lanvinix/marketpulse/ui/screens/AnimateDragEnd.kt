/*
 * Animates a drag offset back to zero over 180 ms and writes each frame's value into the shared
 * drag state.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

private suspend fun animateDragEnd(
    from: Float,
    dragY: MutableFloatState,
) {
    animate(from, 0f, animationSpec = tween(180)) { v, _ -> dragY.floatValue = v }
}
