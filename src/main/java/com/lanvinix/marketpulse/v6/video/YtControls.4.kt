package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.RemoteChart
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.tr

/**
 * Black at 0x59 alpha, about 35% opacity.
 */
private val CircleBg = Color(0x59000000)

/** Round action button; with a [ChromeAction.label] it renders as a labelled chip. */
@Composable
private fun ActionButton(action: ChromeAction) {
    // A 22dp corner is half the 44dp height, so with no label the minimum 44dp width gives a
    // circle, and a label stretches it into a pill.
    Row(press(
        Modifier.height(44.dp).widthIn(min = 44.dp).clip(RoundedCornerShape(22.dp))
            .background(if (action.active) Color(0x66FFFFFF) else CircleBg),
        onClick = action.onClick,
    ).padding(horizontal = if (action.label != null) 13.dp else 10.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        TgIcon(action.icon, Color.White, 23.dp, contentDescription = action.description)
        // Copied to a local so the null check below smart-casts to a non-null String.
        val label = action.label
        if (label != null) {
            Spacer(Modifier.width(6.dp))
            T(label, tg(14f, FontWeight.SemiBold, Color.White, 18f), maxLines = 1)
        }
    }
}

/** "More videos" chip showing a thumbnail, or a video-library icon when there is none. */
@Composable
private fun MoreVideosChip(thumb: String?, onClick: () -> Unit) {
    // The 5dp end padding matches the (48 − 38) / 2 = 5dp gap above and below the thumbnail, so it
    // sits evenly inset.
    Row(press(
        Modifier.height(48.dp).clip(RoundedCornerShape(14.dp)).background(CircleBg),
        onClick = onClick,
    ).padding(start = 14.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        T(tr("ویدیوهای بیشتر", "More videos"),
            tg(14.5f, FontWeight.SemiBold, Color.White, 18f), maxLines = 1)
        Spacer(Modifier.width(10.dp))
        // A 16:9 box 38dp high is about 67.6dp wide. Its dark background shows while the thumbnail
        // loads, and stays if loading fails, since fallback is null.
        Box(Modifier.height(38.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF2A3039)), contentAlignment = Alignment.Center) {
            if (thumb != null) RemoteChart(thumb, Modifier.fillMaxSize(), shape = 9.dp,
                contentScale = ContentScale.Crop, crossfadeMs = 240, fallback = null)
            else TgIcon(YtIcons.videoLibrary, Color.White, 20.dp)
        }
    }
}
