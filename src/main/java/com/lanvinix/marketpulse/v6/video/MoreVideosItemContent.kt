package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.net.VideoItem

/**
 * One panel card per video; the card whose id equals [currentId] is shown as the current one.
 * The pick action is remembered per [onPick] and item.
 */
@Composable
internal fun LazyItemScope.moreVideoItem(
    items: List<VideoItem>,
    i: Int,
    currentId: String,
    onPick: (VideoItem) -> Unit,
) {
    // i must index this same items list; an out-of-range index throws.
    val item = items[i]
    // The card keeps one pick action until onPick or the item changes.
    PanelCard(
        item,
        item.id == currentId,
        remember(onPick, item) { videoPickAction(onPick, item) },
    )
}
