package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Text is identified by this layoutId, not by its position in the list. */
fun Modifier.bubbleText(): Modifier = this.layoutId(BubbleTextId)

/** Media bubbles fill this fraction of the chat lane; text bubbles a bit less. */
private const val MEDIA_MAX = 0.86f
/**
 * Voice bubbles fill at this fraction. Other non-media bubbles only cap at it.
 */
private const val TEXT_MAX = 0.82f

/** Horizontal padding around the bubble text, used by the measure policy when
 *  trimming the text to its painted extent. */
val BubbleTextPad = 12.dp

/** Caps a bubble at [fraction] of whatever width the lane gives it — never wider. */
private fun Modifier.maxWidthFraction(fraction: Float) = layout { measurable, constraints ->
    val limit = if (constraints.hasBoundedWidth)
        (constraints.maxWidth * fraction).roundToInt().coerceAtLeast(constraints.minWidth)
    else constraints.maxWidth
    // A lane of 400 px caps at 328 px. A lane minimum above the cap wins, and an unbounded lane is
    // not capped. Dropping minWidth lets short content stay narrower.
    val placeable = measurable.measure(constraints.copy(minWidth = 0, maxWidth = limit))
    // The modifier reports the child's own measured size, so a short text keeps a narrow bubble.
    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}

/** Bubble width follows what is inside it. Image and video bubbles fill a wide slot,
 *  voice bubbles a slightly narrower one; everything else shrinks to its content,
 *  capped at the text fraction. */
fun Modifier.bubbleWidth(kind: String, hasMedia: Boolean): Modifier = when {
    hasMedia && (kind == "image" || kind == "video") -> fillMaxWidth(MEDIA_MAX)
    hasMedia && kind == "voice" -> fillMaxWidth(TEXT_MAX)
    // Measure at no more than the cap; the text still wraps at the cap.
    else -> maxWidthFraction(TEXT_MAX)
}

/**
 * A bubble column whose width is the content's intrinsic width, not the lane's.
 *
 * Every child is asked for its widest intrinsic size and the column takes the
 * widest it hears back, clipped to the lane.
 */
@Composable
fun BubbleColumn(
    modifier: Modifier,
    probe: TextWidthProbe?,
    key: Any?,
    content: @Composable () -> Unit
) {
    // Rebuilt only when the probe or the key changes, not on every recomposition.
    val policy = remember(probe, key) { BubbleMeasurePolicy(probe) }
    // The same policy serves every measure pass until probe or key changes, so per-pass results
    // live in locals only.
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}
