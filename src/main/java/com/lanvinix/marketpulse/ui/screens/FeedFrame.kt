package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The bubble style of feed cards in the current subtree; null where cards are not bubbles.
 */
val LocalFeedBubble = compositionLocalOf<BubbleStyle?> { null }

/**
 * The frame a feed card is drawn in: a bubble when [bubble] is given, a rounded rectangle when not.
 */
fun Modifier.feedFrame(radius: Dp, background: Color, border: Color?, bubble: BubbleStyle?): Modifier {
    if (bubble == null) {
        val shape = RoundedCornerShape(radius)
        // Clip first so the fill stays inside the rounded corners.
        val painted = this.clip(shape).background(background)
        return if (border != null) painted.border(1.dp, border, shape) else painted
    }
    val r = bubble.radius
    // Smaller bottom corner on the tail's side.
    val tip = 6.dp
    // Absolute corners do not mirror in right-to-left layouts, so tailLeft always means the
    // physical left.
    val shape = AbsoluteRoundedCornerShape(
        topLeft = r, topRight = r,
        bottomRight = if (bubble.tailLeft) r else tip,
        bottomLeft = if (bubble.tailLeft) tip else r,
    )
    // The shadow comes before the clip. With clip = false it is drawn outside the shape, and
    // clipping first would cut it off.
    return this
        .shadow(elevation = 1.dp, shape = shape, clip = false,
            ambientColor = Color(0x33000000), spotColor = Color(0x33000000))
        .clip(shape)
        .background(bubble.color)
}
