/*
 * Renders the watch page for the shown video inside a column. Each piece of page data is read from
 * its own State when the page is drawn, so a change to any of them recomposes this call. A
 * show-in-chat action is built only when a place is present. That action closes the video before
 * jumping to the place. WatchPage gets the column's remaining height through a weight of one.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.video.VideoCaption
import com.lanvinix.marketpulse.v6.video.VideoList
import com.lanvinix.marketpulse.v6.video.VideoOwner
import com.lanvinix.marketpulse.v6.video.VideoPlace
import com.lanvinix.marketpulse.v6.video.WatchAction
import com.lanvinix.marketpulse.v6.video.WatchPage
import com.lanvinix.marketpulse.v6.video.showVideoInChat

private class VideoPlayerOverlayContent(
    private val model: AppViewModel,
    private val actions: List<WatchAction>,
    private val openOther: (VideoItem) -> Unit,
    private val column: ColumnScope,
    private val shownState: State<VideoItem>,
    private val ownerState: State<VideoOwner>,
    private val captionState: State<VideoCaption>,
    private val listState: State<VideoList>,
    private val placeState: State<VideoPlace?>,
) {
    @Composable
    operator fun invoke() {
        val shown = shownState.value
        val owner = ownerState.value
        val caption = captionState.value
        val list = listState.value
        val place = placeState.value
        // Only offered when the video has a place to jump back to in chat.
        val showInChat = place?.let { received ->
            remember(model, received) {
                {
                    model.closeVideo()
                    showVideoInChat(received)
                }
            }
        }
        WatchPage(
            model,
            shown,
            owner,
            caption,
            list,
            actions,
            showInChat,
            openOther,
            with(column) { Modifier.weight(1f) },
        )
    }
}
