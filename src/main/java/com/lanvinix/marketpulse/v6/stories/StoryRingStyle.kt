package com.lanvinix.marketpulse.v6.stories

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgC
import kotlinx.coroutines.delay
import kotlin.math.sin

/** Ring colours derived from the current accent and theme, remembered until one of them changes. */
@Composable
fun storyRingPalette(): StoryRingPalette {
    val accent = LocalAccent.current
    val isDark = !Pal.isLight
    val text3 = TgC.text3
    return remember(accent, isDark, text3) {
        StoryRingPalette(
            unseen = StoryRingColors.derive(accent, isDark),
            seen = text3.copy(alpha = SEEN_ALPHA),
        )
    }
}

/**
 * Draws the story ring around the modified element: a gradient ring for
 * unseen stories, a thinner muted ring otherwise, plus an optional glint
 * that travels around an unseen ring while [sheen] is between 0 and 1.
 */
fun Modifier.storyRing(
    pal: StoryRingPalette,
    unseen: Boolean,
    stroke: Dp,
    dim: Boolean = false,
    sheen: () -> Float = NoSheen,
): Modifier = drawWithCache {
    // Strokes, radius and brushes are built once per cache pass; the
    // onDrawBehind block below reruns on every frame of the sheen.
    val strokePx = stroke.toPx()
    // The radius is inset by half the stroke so the ring stays inside the bounds. A 48px element
    // with a 4px stroke gives radius 22px, with the outer edge at 24px.
    val radius = size.minDimension / 2f - strokePx / 2f
    val ringStroke = Stroke(width = strokePx)
    // Seen rings use 62% of the stroke width, so 4px becomes about 2.5px.
    val seenStroke = Stroke(width = strokePx * SEEN_STROKE)
    // Diagonal gradient from the bottom-left to the top-right corner.
    val unseenBrush = Brush.linearGradient(
        colors = pal.unseen,
        start = Offset(0f, size.height),
        end = Offset(size.width, 0f),
    )
    // A single bright segment near the start of the sweep, transparent at
    // both ends so it does not wrap. It is drawn over the normal ring colours.
    val glintBrush = if (unseen) {
        Brush.sweepGradient(*GlintStops)
    } else null
    onDrawBehind {
        val alpha = if (dim) 0.3f else 1f
        if (!unseen) {
            drawCircle(color = pal.seen, radius = radius, alpha = alpha, style = seenStroke)
            return@onDrawBehind
        }
        drawCircle(brush = unseenBrush, radius = radius, alpha = alpha, style = ringStroke)

        val progress = sheen()
        // Progress 0 and 1 are the hidden frames, and a dimmed ring never shows the glint.
        if (glintBrush == null || dim || progress <= 0f || progress >= 1f) return@onDrawBehind
        // Sweep gradients start at 3 o'clock, and the -90 moves progress 0 to 12 o'clock. Progress
        // 0.25 lands at 0 degrees and 0.5 at 90.
        val degrees = 360f * progress - 90f
        // Rotate the glint around the ring centre; it fades in and out with progress.
        rotate(degrees = degrees, pivot = center) {
            // Alpha follows sin(progress·π): 0 at both ends, 1 at progress 0.5, and about 0.71 at
            // 0.25.
            drawCircle(brush = glintBrush, radius = radius, alpha = sin(progress * Math.PI.toFloat()), style = ringStroke)
        }
    }
}

/**
 * Sheen key: chat id plus the id of the group's newest unseen story, or
 * `null` when every story is seen.
 */
fun sheenKeyOf(chatId: String, stories: List<Story>): String? =
    stories.lastOrNull { !StoryStore.isSeen(it) }?.let { "$chatId/${it.id}" }

/**
 * Plays the glint once for [key] when [RingSheen] allows it. It waits until
 * the ring has been drawn on a focused window (giving up after a timeout),
 * then pauses briefly and animates the progress from 0 to 1 before hiding it
 * again. A `null` key resets the progress to the hidden frame.
 */
@Composable
fun rememberRingSheen(key: String?): () -> Float {
    val progress = remember { Animatable(0f) }
    // A plain array lets the draw lambda flag the first draw without triggering recomposition.
    val drawn = remember { booleanArrayOf(false) }
    val window = LocalWindowInfo.current

    LaunchedEffect(key) {
        // A new key restarts from the hidden frame, so a glint cut short by the key change does
        // not stay visible.
        if (progress.value != 0f) progress.snapTo(0f)
        if (key == null || !RingSheen.shouldPlay(key)) return@LaunchedEffect

        val start = SystemClock.uptimeMillis()
        // This polls every 32 ms and gives up after 5 s if the ring is never drawn on a focused
        // window.
        while (!drawn[0] || !window.isWindowFocused) {
            if (SystemClock.uptimeMillis() - start > SHEEN_DRAW_WAIT_MS) return@LaunchedEffect
            delay(32)
        }
        delay(SHEEN_DELAY_MS)
        progress.animateTo(1f, tween(durationMillis = SHEEN_MS, easing = FastOutSlowInEasing))
        // Hide the glint again.
        progress.snapTo(0f)
    }

    // Reading progress.value inside drawing invalidates only the draw, not the composition.
    return remember(progress) {
        {
            // Marks the ring as drawn; a plain array write, so it causes no recomposition.
            drawn[0] = true
            progress.value
        }
    }
}

private val GlintStops = arrayOf(
    0.0f to Color.White.copy(alpha = 0f),
    0.08f to Color.White.copy(alpha = 0.9f),
    0.16f to Color.White.copy(alpha = 0f),
    1.0f to Color.White.copy(alpha = 0f),
)

private val NoSheen: () -> Float = { 0f }

private const val SEEN_STROKE = 0.62f
private const val SEEN_ALPHA = 0.55f
private const val SHEEN_DELAY_MS = 450L
private const val SHEEN_DRAW_WAIT_MS = 5_000L
private const val SHEEN_MS = 1_100
