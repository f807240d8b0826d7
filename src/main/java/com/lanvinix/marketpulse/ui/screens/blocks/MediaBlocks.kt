/*
 * Renders the image and video blocks of a popup in Compose. The image block sizes a remote image
 * by a range-checked aspect ratio. The video block draws a tappable row card with a thumbnail
 * tile, a title, an optional duration and a chevron. A tap on that card closes the popup through
 * the passed AppViewModel and then either opens the video or switches tabs.
 */
package com.lanvinix.marketpulse.ui.screens.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.RemoteChart
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/** Image block: remote image at its given aspect ratio, 16:9 when missing or out of range. */
@Composable
fun ImageBlockView(b: PopupBlock.Image) {
    // The bounds are exclusive, so 0.2 and 5.0 themselves are rejected; for example, a ratio of
    // 0.1 gives 16/9 ≈ 1.78 and a ratio of 1.5 is kept.
    val ratio = b.ratio?.takeIf { it > 0.2 && it < 5.0 }?.toFloat() ?: (16.0f / 9f)
    RemoteChart(
        remotePath = b.path,
        modifier = Modifier.fillMaxWidth().aspectRatio(ratio),
        shape = 12.dp,
    )
}

/** Video block: tapping opens the video, or the Videos tab when it has no URL. */
@Composable
fun VideoBlockView(model: AppViewModel, video: PopupBlock.Video) {
    val url = video.url
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .border(1.dp, Pal.borderSoft, RoundedCornerShape(14.dp))
            .tap {
                // The popup is dismissed first in both branches, so the popup closes whether the
                // app then opens the player or changes tab.
                model.dismissPopup()
                // A blank URL counts the same as a missing one and takes the tab fallback.
                if (!url.isNullOrBlank()) {
                    // Open this video in the player.
                    model.openVideo(
                        VideoItem(
                            video.videoId ?: url,
                            video.title ?: "ویدیو",
                            null,
                            url,
                            video.thumbnail,
                            null,
                            0L,
                        )
                    )
                } else {
                    // No URL: fall back to the video feed.
                    model.goTab(Tab.Videos)
                }
            }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Box stacks its children in call order, so the video icon is drawn over the thumbnail;
        // with no usable thumbnail only the tile background shows behind it.
        Box(
            Modifier
                .size(width = 76.dp, height = 46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Pal.tile),
            contentAlignment = Alignment.Center,
        ) {
            video.thumbnail?.takeIf { it.isNotBlank() }?.let {
                RemoteChart(remotePath = it, modifier = Modifier.size(width = 76.dp, height = 46.dp), shape = 9.dp, onClick = null)
            }
            Icon(Ic.video, tint = Pal.whiteSoft, size = 18.dp)
        }
        // weight(1f) gives the text column all the width left between the fixed-size thumbnail
        // tile and the chevron.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            T(video.title ?: "ویدیوی تازه", vz(12.0, FontWeight.Bold), maxLines = 2)
            // A null, zero or negative duration hides both the spacer and the duration line.
            video.durationSec?.takeIf { it > 0.0 }?.let {
                Spacer(Modifier.height(3.dp))
                T(Fa.mmss(it), vz(10.0, color = Pal.muted2), maxLines = 1)
            }
        }
        Icon(Ic.chevron, tint = Pal.muted2, size = 16.dp)
    }
}
