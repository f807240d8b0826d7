/*
 * Draws a seek indicator over the enclosing box: a dark translucent oval cut off by one edge, and
 * a column on that edge of three arrows that light up in turn above a seconds label. The sign of
 * side picks the edge. invoke is an extension on BoxWithConstraintsScope, so it must run inside a
 * BoxWithConstraints, whose maxWidth sizes the column.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

class SeekRippleBoxContent(private val side: Int, private val seconds: Int) {

    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Zero counts as the right side; only negative values mirror the drawing to the left.
        val rightSide = side >= 0
        Canvas(Modifier.fillMaxSize()) {
            // Example: a 400x200 box gives a 248x300 oval, taller than the box so its top and
            // bottom are clipped.
            val w = size.width * 0.62f
            val h = size.height * 1.5f
            // 64% of the oval lies inside the box: with w=248 the right oval spans 241.28 to
            // 489.28, the left one -89.28 to 158.72.
            val x = if (rightSide) size.width - w * 0.64f else -w * 0.36f
            // Centres the taller oval vertically: h=300 in a 200 high box gives y=-50.
            val y = -(h - size.height) / 2f
            drawOval(color = Color(0x4D000000), topLeft = Offset(x, y), size = Size(w, h))
        }
        Column(
            Modifier
                .align(if (rightSide) Alignment.CenterEnd else Alignment.CenterStart)
                .width(maxWidth * 0.4f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val t = rememberInfiniteTransition(label = "ripple")
            // phase climbs from 0 to 3 every 750 ms and restarts, so its integer part holds 0, 1,
            // 2 for about 250 ms each.
            val phase by t.animateFloat(
                0f, 3f, infiniteRepeatable(tween(750), RepeatMode.Restart), label = "phase"
            )
            Row(verticalAlignment = Alignment.Top) {
                repeat(3) { i ->
                    // The highlighted arrow runs toward the side being seeked
                    val active = (phase.toInt() == if (rightSide) i else (2 - i))
                    val icon = TgIcons.playArrowFill
                    TgIcon(
                        icon,
                        Color.White.copy(alpha = if (active) 1f else 0.35f),
                        20.dp,
                        Modifier.graphicsLayer { scaleX = if (rightSide) 1f else -1f })
                }
            }
            Spacer(Modifier.height(4.dp))
            T(
                "$seconds ${tr("ثانیه", if (seconds == 1) "second" else "seconds")}",
                tg(13.5f, FontWeight.Bold, Color.White, 18f),
                maxLines = 1,
            )
        }
    }

}
