package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * Story-open shared state + helpers.
 */
object StoryOpen {
    var closing = false

    /** Chat id of the ring currently spinning, or null. Drives LoadingRing. */
    var spinning: String? = null
}

/**
 * Spinning gradient arc drawn over a chat's story ring while [StoryOpen.spinning]
 * matches [chatId]; draws nothing otherwise.
 */
@Composable
fun LoadingRing(chatId: String, ringSize: Dp, strokeWidth: Dp, modifier: Modifier = Modifier) {
    // A plain var, not Compose state: changing spinning does not recompose this by itself. The
    // change only shows on the next recomposition caused by something else. Returning here also
    // skips creating the transition.
    if (StoryOpen.spinning != chatId) return
    val palette = storyRingPalette()
    // One linear turn every 900 ms. Restart jumps from 360 back to 0, which looks identical.
    val angle by rememberInfiniteTransition(label = "storyLoad").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "a",
    )
    Box(
        modifier
            .size(ringSize)
            .graphicsLayer { rotationZ = angle }
            .drawWithCache {
                val strokePx = strokeWidth.toPx()
                // Gradient runs from bottom-left to top-right.
                val brush = Brush.linearGradient(
                    palette.unseen,
                    Offset(0f, size.height),
                    Offset(size.width, 0f),
                )
                // Inset the arc by half the stroke so it stays inside the bounds.
                val arcSize = Size(size.width - strokePx, size.height - strokePx)
                val style = Stroke(strokePx, cap = StrokeCap.Round)
                // For example, a 48 px box with a 4 px stroke gives a 44×44 arc placed at (2, 2).
                val inset = strokePx / 2f
                onDrawBehind {
                    // A fixed 110° sweep starting at 3 o'clock; the layer rotation makes it spin.
                    drawArc(brush, 0f, 110f, false, Offset(inset, inset), arcSize, style = style)
                }
            }
    )
}
