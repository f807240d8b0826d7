package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * The scroll state comes from the caller, so the row's position outlives each showing of the
 * panel.
 */
internal class MoreVideosPanelContent(
    private val state: LazyListState,
    private val items: List<VideoItem>,
    private val currentId: String,
    private val onPick: (VideoItem) -> Unit,
    private val list: VideoList,
    private val onDismiss: () -> Unit
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The gradient is clear at the top and turns almost opaque by 16% of the height, so the
        // 30dp top padding fades into the content behind.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.16f to Color(0xE6101418),
                        1f to Color(0xF2101418)
                    )
                )
                // Consume touches so they don't fall through to the content behind the panel
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(top = 30.dp, bottom = 16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 28.dp, end = 18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TgIcon(YtIcons.videoLibrary, Color.White, 22.dp)
                HSpace(8.dp)
                // Weight takes the remaining width and pins the close button to the end. Long
                // titles stay on one line.
                T(
                    list.title,
                    tg(16f, FontWeight.Bold, Color.White),
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
                // 44dp gives a touch target larger than the 24dp icon. The circular clip keeps
                // press feedback round.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .press(onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) {
                    TgIcon(TgIcons.close, Color.White, 24.dp, contentDescription = tr("بستن", "Close"))
                }
            }
            VSpace(8.dp)
            // The 28dp side padding matches the header's start padding, so the first card lines up
            // with the icon.
            LazyRow(
                state = state,
                contentPadding = PaddingValues(horizontal = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Keys must be unique within the row; two items with the same id would make the
                // lazy list throw. Stable keys also keep each card's state when the list changes.
                items(
                    items,
                    key = { "p:${it.id}" },
                ) { item -> MoreVideosItem(item, currentId, onPick) }
            }
        }
    }

}
