package com.lanvinix.marketpulse.v6.net

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.L

/** Shows the title, or an animated "Connecting" notice while [NetStatus] is connecting. */
@Composable
fun ConnectingTitle(title: String, style: TextStyle, modifier: Modifier = Modifier) {
    if (!NetStatus.connecting) {
        T(text = title, style = style, modifier = modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)
    } else {
        val s = style.copy(color = TgC.text2)
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            T(text = L.t("در حال اتصال", "Connecting"), style = s, maxLines = 1)
            ConnectingDots(style = s)
        }
    }
}

@Composable
private fun ConnectingDots(style: TextStyle) {
    val transition = rememberInfiniteTransition(label = "connecting-dots")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "connecting-phase",
    )
    Row(verticalAlignment = Alignment.Top) {
        repeat(3) { index ->
            val distance = (phase - index + 3f) % 3f
            // Only the dot with distance below 1 is brightened, fading from 1 to 0.35 as it falls
            // behind; a distance of 0.5 gives 0.675.
            val emphasis = if (distance < 1f) 1f - (distance * 0.65f) else 0.35f
            T(
                text = ".",
                style = style,
                modifier = Modifier.alpha(emphasis),
                maxLines = 1,
            )
        }
    }
}

/** The given text, or a "Connecting…" notice while [NetStatus] is connecting. */
@Composable
fun connectingOr(text: String): String =
    if (NetStatus.connecting) L.t("در حال اتصال…", "Connecting…") else text
