package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun BoxScope.FlashOverlay(key: Long?, color: Color) {
    // A null key draws no overlay.
    if (key == null) return
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // Restarts from transparent, so a new key arriving mid-flash replays the full flash rather
        // than continuing from the current opacity.
        alpha.snapTo(0f)
        alpha.animateTo(1f, tween(180))
        // Hold at full opacity before fading out
        alpha.animateTo(1f, tween(650))
        // Whole flash lasts 180 + 650 + 700 = 1530 ms.
        alpha.animateTo(0f, tween(700))
    }
    Box(Modifier
        .matchParentSize()
        .graphicsLayer { this.alpha = alpha.value }
        .background(color.copy(alpha = 0.22f)))
}
