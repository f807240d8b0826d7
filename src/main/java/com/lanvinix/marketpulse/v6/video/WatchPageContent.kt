/*
 * Builds the scrolling body of a video watch page as one LazyColumn. It holds a title row, the
 * owning chat, action chips, the caption and attached files, then a header and one row per entry
 * of the surrounding list when that list has more than one video. The class takes all data and
 * callbacks through its constructor and draws them when invoke() runs. Each private composable
 * below draws one row. Keys that contain the video id make the head, caption and files rows new
 * items when the shown video changes, while the owner and actions rows keep fixed keys.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.AttachedFilesSection
import com.lanvinix.marketpulse.ui.components.RichText
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg

/** The scrolling body of the watch page: a single LazyColumn of keyed rows. */
internal class WatchPageContent(
    private val modifier: Modifier,
    private val bottom: Dp,
    private val listState: LazyListState,
    private val video: VideoItem,
    private val onOwner: (() -> Unit)?,
    private val owner: VideoOwner?,
    private val actions: List<WatchAction>,
    private val accent: Color,
    private val caption: VideoCaption?,
    private val vm: AppViewModel,
    private val list: VideoList?,
    private val onPick: (VideoItem) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The bottom padding adds 24dp to the given inset so the last row clears it, e.g. a bottom
        // of 56dp gives 80dp of padding.
        LazyColumn(
            modifier = modifier.fillMaxWidth().background(TgC.bg),
            state = listState,
            contentPadding = PaddingValues(bottom = bottom + 24.dp),
        ) {
            item(key = "head:${video.id}") { WatchHead(video) }
            // This item is added even when owner is null, and WatchOwner then draws nothing in it.
            item(key = "owner") { WatchOwner(owner, onOwner) }
            // The chip row is left out entirely when there are no actions, so no empty padded row
            // appears.
            if (actions.isNotEmpty()) item(key = "actions") { WatchActions(actions, accent) }
            caption?.let { cap -> item(key = "caption:${video.id}") { WatchCaption(video, cap) } }
            if (video.files.isNotEmpty()) item(key = "files:${video.id}") { WatchFiles(vm, video) }
            // A null list counts as empty, which skips the whole list section below.
            val items = list?.display ?: emptyList()
            // A list with zero or one entry gets neither a header nor rows.
            if (items.size > 1) {
                item(key = "list-head") {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TgIcon(YtIcons.playlist, TgC.text, 22.dp)
                        HSpace(8.dp)
                        T(list?.title ?: "", tg(16f, FontWeight.Bold, TgC.text), maxLines = 1)
                        HSpace(6.dp)
                        // The number shown is the count of displayed entries, not a total taken
                        // from the list itself.
                        T(items.size.toString(), tg(13f, color = TgC.text2), maxLines = 1)
                    }
                }
                // LazyColumn needs keys that are unique within the column, so each id may appear
                // in display only once.
                items(items.size, key = { i -> "v:${items[i].id}" }) { i ->
                    val item = items[i]
                    // The flag marks the row whose id matches the video now playing.
                    RelatedRow(item, item.id == video.id, accent) { onPick(item) }
                }
            }
        }
    }
}

/** Title and meta line; a tap shows the whole title. */
@Composable
private fun LazyItemScope.WatchHead(video: VideoItem) = with(VideoTitleItem(video)) { Content() }

/** The chat the video belongs to, with its "show in chat" button. */
@Composable
private fun LazyItemScope.WatchOwner(owner: VideoOwner?, onOwner: (() -> Unit)?) {
    // Returns before drawing anything when there is no owner.
    owner ?: return
    with(VideoOwnerItem(onOwner, owner)) { Content() }
}

/** The action chips in one row that scrolls sideways. */
@Composable
private fun WatchActions(actions: List<WatchAction>, accent: Color) {
    // horizontalScroll comes before padding, so the padding scrolls along with the chips.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (a in actions) ActionChip(a, accent)
    }
}

/** The caption with its formatting: four lines, the rest after a tap. */
@Composable
private fun WatchCaption(video: VideoItem, caption: VideoCaption) {
    // Keying remember on video.id resets the caption to collapsed whenever a different video is
    // shown.
    var full by remember(video.id) { mutableStateOf(false) }
    // Each tap flips full, and Int.MAX_VALUE lifts the four-line limit so the whole caption shows.
    RichText(
        caption.text,
        caption.entities,
        tg(14.5f, color = TgC.text, lineHeight = 22f),
        Modifier.fillMaxWidth().press { full = !full }.padding(horizontal = 14.dp, vertical = 8.dp),
        maxLines = if (full) Int.MAX_VALUE else 4,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The files attached to the video. */
@Composable
private fun WatchFiles(vm: AppViewModel, video: VideoItem) =
    AttachedFilesSection(vm, video.files, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
