package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.tg
import kotlin.math.roundToInt

/**
 * Seek bar with track, buffered and progress fills, a thumb and a time bubble
 * shown while scrubbing. [edge] draws the track at the bottom edge instead of centred.
 */
@Composable
fun YtSeekBar(
    positionMs: Int,
    durationMs: Int,
    bufferedFrac: Float,
    enabled: Boolean,
    edge: Boolean,
    onScrubStart: () -> Unit,
    onScrub: (Int) -> Unit,
    onScrubEnd: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    var dragging by remember { mutableStateOf(false) }
    var dragFrac by remember { mutableFloatStateOf(0f) }
    val onStart by rememberUpdatedState(onScrubStart)
    val onScr by rememberUpdatedState(onScrub)
    val onEnd by rememberUpdatedState(onScrubEnd)

    // While dragging, the drawn fraction follows the finger and ignores positionMs, so playback
    // updates during a scrub do not move the thumb.
    val frac = when {
        dragging -> dragFrac
        durationMs > 0 -> (positionMs / durationMs.toFloat()).coerceIn(0f, 1f)
        else -> 0f
    }

    val trackH by animateDpAsState(if (dragging) 5.dp else 3.dp, tween(120), label = "track")
    val thumbSize by animateDpAsState(if (dragging) 18.dp else 13.dp, tween(120), label = "thumb")

    // Callbacks are read through rememberUpdatedState, so only canSeek and
    // durationMs restart the gesture handler.
    val canSeek = enabled && durationMs > 0

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp)
            .pointerInput(canSeek, durationMs) {
                // Read-only bar (no duration / disabled): never consume touches.
                if (!canSeek) return@pointerInput
                // Width is floored at 1 px so a zero-width layout cannot divide by zero. For
                // example, x = 150 on a 300 px bar gives 0.5.
                fun fracAt(x: Float): Float =
                    (x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f)
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The down is consumed so ancestors do not also treat it as a tap or scroll.
                    down.consume()
                    dragging = true
                    dragFrac = fracAt(down.position.x)
                    // A scrub reports milliseconds truncated toward zero. For example, 0.25 of
                    // 200000 ms is 50000.
                    onStart(); onScr((dragFrac * durationMs).toInt())
                    do {
                        val event = awaitPointerEvent()
                        // If the tracked pointer is missing from an event, the loop ends early and
                        // still reports onEnd with the last fraction.
                        val moved = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (moved.pressed) {
                            dragFrac = fracAt(moved.position.x)
                            onScr((dragFrac * durationMs).toInt())
                            moved.consume()
                        }
                    } while (moved.pressed)
                    // The final seek uses the last fraction from a pressed move, or the down
                    // position if there was no move.
                    onEnd((dragFrac * durationMs).toInt())
                    dragging = false
                }
            },
    ) {
        // The canvas fills the box, so this matches the width the track is drawn at.
        val wPx = constraints.maxWidth.toFloat()

        Canvas(Modifier.fillMaxSize()) {
            val h = trackH.toPx()
            val th = thumbSize.toPx()
            val w = size.width
            // In edge mode, the bottom of the thumb sits 1 px above the bottom of the bar.
            val cy = if (edge) size.height - th / 2f - 1f else size.height / 2f
            val top = cy - h / 2f
            val cr = CornerRadius(h / 2f)
            // Unbuffered background
            drawRoundRect(Color(0x4DFFFFFF), topLeft = Offset(0f, top),
                size = Size(w, h), cornerRadius = cr)
            // Buffered
            val bf = bufferedFrac.coerceIn(0f, 1f)
            if (bf > 0f) drawRoundRect(Color(0x80FFFFFF), topLeft = Offset(0f, top),
                size = Size(w * bf, h), cornerRadius = cr)
            // Progress (YouTube red)
            if (frac > 0f) drawRoundRect(YtRed, topLeft = Offset(0f, top),
                size = Size(w * frac, h), cornerRadius = cr)
            // Thumb — only when seeking is enabled.
            if (enabled) {
                val r = th / 2f
                // The thumb centre stays 0.4 radius inside each end, so at most 0.6 of the radius
                // overhangs the track.
                val tx = (w * frac).coerceIn(r * 0.4f, w - r * 0.4f)
                drawCircle(YtRed, radius = r, center = Offset(tx, cy))
            }
        }

        // Scrub time bubble
        if (dragging) {
            val density = LocalDensity.current
            val bubbleWPx = with(density) { 64.dp.toPx() }
            // The bubble is centred on the fraction and kept inside the bar. The upper bound is
            // floored at 0 because coerceIn needs min ≤ max when the bar is narrower than the
            // bubble.
            val bubbleX = (frac * wPx - bubbleWPx / 2f).coerceIn(0f, (wPx - bubbleWPx).coerceAtLeast(0f))
            Box(
                modifier = Modifier
                    .offset { IntOffset(bubbleX.roundToInt(), (-38).dp.roundToPx()) }
                    .width(64.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC000000))
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(ytClock((frac * durationMs).toInt()), style = ltr(tg(13.5f, FontWeight.Bold, Color.White, 17f)), maxLines = 1)
            }
        }
    }
}
