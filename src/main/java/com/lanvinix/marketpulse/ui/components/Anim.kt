/*
 * Builds two looping Compose animations, each driven by its own infinite transition with linear
 * progress, and reshapes that progress inside a remembered derivedStateOf so callers read one
 * State holding ready-to-draw values.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * A pulse animation: a ring expands quickly then lingers as a faint
 * trace before restarting.
 *
 * Returns `(scale, alpha)`.
 */
@Composable
fun rememberInfinitePulse(): State<Pair<Float, Float>> {
    val transition = rememberInfiniteTransition(label = "pulse")
    val t by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse-t",
    )
    return remember {
        derivedStateOf {
            // The first 70% of each 1800 ms cycle grows scale from 1 to 2.1 while alpha falls from
            // 0.9 to 0.08; the rest drifts scale to 2.4 and fades alpha to 0. Both branches give
            // alpha 0.08 at t = 0.7, so there is no jump. For example, t = 0.35 gives scale 1.55
            // and alpha 0.49.
            if (t <= 0.7f) {
                val e = t / 0.7f
                (1f + e * 1.1f) to (0.9f - e * 0.82f)
            } else {
                val l = (t - 0.7f) / 0.3f
                (2.1f + l * 0.3f) to (1f - l) * 0.08f
            }
        }
    }
}

/** Staggered, continuously-cycling bar heights for the recording indicator. */
@Composable
fun rememberRecordingBars(count: Int = 12): State<List<Dp>> {
    val transition = rememberInfiniteTransition(label = "rec-bars")
    val phase by transition.animateFloat(
        0f,
        2f * PI.toFloat(),
        infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Restart),
        label = "rec-bars-t",
    )
    return remember(count) {
        derivedStateOf {
            List(count) { i ->
                val w = (phase - i * 0.55f).toDouble()
                val v = (sin(w) + 1) / 2
                (5 + 17 * v).toFloat().dp
            }
        }
    }
}
