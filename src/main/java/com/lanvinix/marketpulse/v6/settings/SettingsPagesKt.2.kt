package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tg

// A chat-style preview bubble with an optional title, a body text and a caption.
@Composable
private fun PreviewBubble(
    text: String,
    caption: String,
    isIncoming: Boolean,
    title: String? = null,
) {
    // Sharp corner on the speaker side, 17dp elsewhere.
    val shape = if (isIncoming) AbsoluteRoundedCornerShape(17.dp, 17.dp, 17.dp, 5.dp)
        else AbsoluteRoundedCornerShape(17.dp, 17.dp, 5.dp, 17.dp)
    // The shadow comes before the clip, so it is drawn outside the rounded shape instead of being
    // cut off. The clip then trims the background to the shape. Width is capped at 300dp, and
    // shorter text makes a narrower bubble.
    Column(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .shadow(1.dp, shape, clip = false)
            .clip(shape)
            .background(TgC.bubble)
            .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 6.dp),
    ) {
        // A null title leaves out the bold row entirely.
        if (title != null) {
            T(title, tg(16f, FontWeight.Bold, lineHeight = 23f))
        }
        // The body uses the same size and line height as the title, so only the weight sets them
        // apart.
        T(text, tg(16f, lineHeight = 23f))
        // Caption inside the bubble, bottom-right.
        T(caption, tg(12f, color = TgC.text3), Modifier.align(Alignment.End))
    }
}
