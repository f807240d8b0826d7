package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The size slider docked on the left edge of the text editor. */
@Composable
fun BoxWithConstraintsScope.TextEditorSlider(scale: MutableFloatState, wrap: MutableState<Float>) {
    // Progress 0..1 maps linearly to scale 0.5..3.0, and wrap shrinks inversely: p=0.5 gives scale
    // 1.75 and wrap about 0.49, and p in 0..1 keeps wrap within 0.29..1.72.
    SizeSlider(
        progress = ((scale.floatValue - 0.5f) / 2.5f),
        onProgress = { p ->
            scale.floatValue = p * 2.5f + 0.5f
            wrap.value = (0.86f / scale.floatValue).coerceIn(0.1f, 2f)
        },
        // Pinned to the editing surface's absolute LEFT edge (its position doesn't flip
        // with language).
        modifier = Modifier.align(AbsoluteAlignment.CenterLeft).padding(start = 6.dp),
    )
}
