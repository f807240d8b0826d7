package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

private val White70 = androidx.compose.ui.graphics.Color(0xB3FFFFFF)

@Composable
fun FailedPanel(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(
            tr("ویدیو پخش نشد", "The video could not be played"),
            style = tg(15f, FontWeight.Bold, Color.White),
        )
        Spacer(Modifier.height(4.dp))
        T(
            tr("اتصال اینترنت را بررسی کنید.", "Check your internet connection."),
            style = tg(13f, color = White70, lineHeight = 19f).copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(12.dp))
        // Clip comes before the background so the fill is rounded, and the padding comes after
        // press so the whole pill responds to a tap.
        Row(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0x33FFFFFF))
                .press(onClick = onRetry)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TgIcon(YtIcons.replay, Color.White, 20.dp)
            Spacer(Modifier.width(6.dp))
            T(tr("تلاش دوباره", "Try again"), style = tg(14f, FontWeight.Bold, Color.White))
        }
    }
}

/** Seek ripple on the given side, labelled with the number of seconds. */
@Composable
fun SeekRipple(side: Int, seconds: Int, modifier: Modifier = Modifier) {
    // Left-to-right layout regardless of the locale, so the side maps to the screen edge.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides androidx.compose.ui.unit.LayoutDirection.Ltr,
    ) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = androidx.compose.ui.platform.LocalDensity.current
        // Converted to pixels because the Canvas draws in pixels.
        val container = with(density) { maxWidth.toPx() }
        // Remembered and started once with a Unit key, so the ripple plays a single time per entry
        // into composition and then rests at 1.
        val anim = remember { androidx.compose.animation.core.Animatable(0f) }
        androidx.compose.runtime.LaunchedEffect(Unit) {
            anim.animateTo(1f, tween(420))
        }
        val t = anim.value
        // Fades from 0.85 to 0 over the 420 ms. The label takes the larger of this and t, so it
        // dips to about 0.46 near t = 0.46 and ends fully opaque.
        val alpha = (1f - t) * 0.85f
        Canvas(Modifier.fillMaxSize()) {
            // Grows to 70% of the container width, e.g. 280 px for a 400 px wide box.
            val radius = container * 0.7f * t
            // Only a positive side means right; zero or negative falls back to the left.
            val centerX = if (side > 0) container * 0.65f else container * 0.35f
            drawCircle(
                Color.White.copy(alpha = alpha),
                radius,
                androidx.compose.ui.geometry.Offset(centerX, size.height / 2f),
            )
        }
        // Label: arrows + duration, pinned toward the tapped side.
        Column(
            Modifier
                .alpha(alpha.coerceAtLeast(t))
                .align(if (side > 0) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(horizontal = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row {
                // The first arrow is drawn at half opacity and the second fully opaque.
                repeat(2) { index ->
                    TgIcon(
                        if (side > 0) YtIcons.skipForward10 else YtIcons.skipBack10,
                        Color.White.copy(alpha = 0.5f + 0.5f * index),
                        18.dp,
                    )
                }
            }
            androidx.compose.material3.Text(
                text = "${seconds}s",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
        }
    }
    }
}
