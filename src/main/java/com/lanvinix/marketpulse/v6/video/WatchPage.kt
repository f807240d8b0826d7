/*
 * Compose pieces for a video watch screen. WatchPage reads the accent colour, the bottom
 * navigation-bar inset and a list state tied to the video id, then passes them with its own inputs
 * to WatchPageContent under the layout direction taken from L. metaOf builds a one-line meta
 * string, while ActionChip, RelatedRow and PanelCard each draw one item. RelatedRow and PanelCard
 * mark the current video with a "Now playing" label and turn off its press. MoreVideosPanel draws
 * a dimmed full-screen overlay whose card slides up on first show and opens scrolled near the
 * current video; back or a tap on the dimmed area calls onDismiss.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.RemoteChart
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

@Composable
fun WatchPage(
    vm: AppViewModel, video: VideoItem,
    owner: VideoOwner,
    caption: VideoCaption?,
    list: VideoList?,
    actions: List<WatchAction>,
    onClose: (() -> Unit)?,
    onPick: (VideoItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here, in the caller's composition, and then handed to the content as a plain parameter.
    val accent = LocalAccent.current
    // Only the bottom edge of the navigation-bar inset is used, passed on as bottom padding so the
    // lowest content can sit above the system bar.
    val nav = WindowInsets.navigationBars.asPaddingValues()
    // Keyed by id so a new video gets a fresh list state.
    val listState = remember(video.id) { LazyListState() }

    // Every layout inside, including its direction-dependent alignments and paddings, follows
    // L.direction instead of the direction it inherits.
    CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
        // WatchPageContent is called with these arguments and its result is then invoked straight
        // away by the trailing (), inside the direction override.
        WatchPageContent(
            modifier = modifier,
            bottom = nav.calculateBottomPadding(),
            listState = listState,
            accent = accent,
            owner = owner,
            caption = caption,
            actions = actions,
            onOwner = onClose,
            video = video,
            vm = vm,
            list = list,
            onPick = onPick,
        )()
    }
}

/** Meta line for a video: date with clock time, then duration. */
internal fun metaOf(v: VideoItem): String = buildList {
     // A publishedAt of zero or below counts as no date, so the date and clock part is left out.
     if (v.publishedAt > 0L) add("${DateFmt.dayPill(v.publishedAt)} ${DateFmt.clock(v.publishedAt)}")
     // A null or blank duration adds nothing. For example, no date and a duration of "12:30"
     // yields just "12:30", and if both are missing the result is an empty string.
     v.duration?.takeIf { it.isNotBlank() }?.let(::add)
}.joinToString("  ·  ")

/** A labeled action chip; tinted with the accent when active. */
@Composable
internal fun ActionChip(action: WatchAction, ac: Color) {
    // Clip comes before background so the fill is rounded, and press comes before padding so the
    // padded area also reacts to touch.
    Row(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (action.active) ac.copy(alpha = 0.16f) else TgC.chip)
            .press(onClick = action.onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label use the same active or inactive colour as each other, so the chip always
        // looks like one unit.
        TgIcon(action.icon, if (action.active) ac else TgC.text, 19.dp)
        HSpace(6.dp)
        T(action.label, tg(13.5f, FontWeight.SemiBold, if (action.active) ac else TgC.text), maxLines = 1)
    }
}

/** A related row: 16:9 thumbnail with a duration badge, clamped title, date, and "Now playing" for the
 *  current video. */
@Composable
internal fun RelatedRow(item: VideoItem, isLive: Boolean, ac: Color, onClick: () -> Unit) {
    // The current video's row is tinted, with a weaker alpha on light palettes (0.08 against
    // 0.14), and its press is turned off so tapping it does nothing.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isLive) ac.copy(alpha = if (Pal.isLight) 0.08f else 0.14f) else Color.Transparent)
            .press(enabled = !isLive, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A width of 148dp at 16:9 gives a thumbnail about 83.25dp tall, and the dark fill shows
        // behind the image or the fallback icon.
        Box(Modifier.width(148.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF10161E)), Alignment.Center) {
            val thumb = item.thumbnail
            if (thumb != null) {
                RemoteChart(thumb, Modifier.fillMaxSize(), shape = 10.dp, scale = ContentScale.Crop, maxEdge = 480, emptyLabel = null)
            } else {
                // No thumbnail: a play mark in a dark circle.
                Box(Modifier.size(34.dp).clip(CircleShape).background(Color(0x99000000)), Alignment.Center) {
                    TgIcon(TgIcons.playArrowFill, Color.White, 22.dp)
                }
            }
            // Declared after the thumbnail, so the duration badge is drawn on top of it in the
            // bottom-end corner.
            item.duration?.takeIf { it.isNotBlank() }?.let { dur ->
                T(
                    dur,
                    ltr(tg(11f, FontWeight.SemiBold, Color.White, lineHeight = 14f)),
                    Modifier.align(Alignment.BottomEnd).padding(5.dp)
                        .clip(RoundedCornerShape(5.dp)).background(Color(0xCC000000))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    maxLines = 1,
                )
            }
        }
        // Weight 1f gives the text column the width left over after the thumbnail and the 12dp
        // gap.
        Column(Modifier.weight(1f).padding(top = 1.dp)) {
            T(item.title, tg(14.5f, FontWeight.Bold, TgC.text, lineHeight = 21f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Date line only when there's a real date.
            if (item.publishedAt > 0L) {
                VSpace(3.dp)
                T(DateFmt.dayPill(item.publishedAt), tg(12.5f, color = TgC.text2, lineHeight = 17f), maxLines = 1)
            }
            // Only the current video gets this extra label line under the date.
            if (isLive) {
                VSpace(3.dp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TgIcon(TgIcons.playArrowFill, ytRed, 15.dp)
                    Spacer(Modifier.width(3.dp))
                    T(tr("در حال پخش", "Now playing"), tg(12.5f, FontWeight.Bold, ytRed, lineHeight = 17f), maxLines = 1)
                }
            }
        }
    }
}

/** Overlay listing more videos; dismisses on back or a tap outside. */
@Composable
fun MoreVideosPanel(list: VideoList, currentId: String, onPick: (VideoItem) -> Unit, onDismiss: () -> Unit) {
    // Back press is caught while the panel is in composition and goes to onDismiss.
    BackHandler(onBack = onDismiss)
    // The state starts hidden with a target of visible, so AnimatedVisibility plays its enter
    // transition on first composition and not again on recomposition.
    val enter = remember { MutableTransitionState(false).apply { targetState = true } }
    val display = list.display
    // Start scrolled to just before the current video.
    val move = remember(currentId) { (display.indexOfFirst { it.id == currentId } - 1).coerceAtLeast(0) }
    // The computed index is passed as the list state's initial first visible item.
    val state = rememberLazyListState(move)
    CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
        Box(
            Modifier.fillMaxSize().background(Color(0x66000000)).pointerInput(Unit) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.TopStart,
        ) {
            AnimatedVisibility(
                visibleState = enter, modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(tween(200)) { it / 2 } + fadeIn(tween(160)),
            ) {
                // A MoreVideosPanelContent is built from the list state and inputs, and its
                // Content is called with that object as receiver.
                with(MoreVideosPanelContent(state, display, currentId, onPick, list, onDismiss)) { Content() }
            }
        }
    }
}

@Composable
internal fun PanelCard(item: VideoItem, isLive: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.width(196.dp).clip(RoundedCornerShape(12.dp)).press(enabled = !isLive, onClick = onClick).padding(4.dp),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF2A3039)),
            contentAlignment = Alignment.Center,
        ) {
            val t = item.thumbnail
            if (t != null) RemoteChart(t, Modifier.fillMaxSize(), shape = 10.dp, scale = ContentScale.Crop, maxEdge = 480, emptyLabel = null)
            else TgIcon(TgIcons.playArrowFill, Color.White, 30.dp)
            // The dark overlay with its label covers the thumbnail only for the current video, and
            // is drawn after the image so it sits over it.
            if (isLive) Box(Modifier.fillMaxSize().background(Color(0x99000000)), Alignment.Center) {
                T(tr("در حال پخش", "Now playing"), tg(13.5f, FontWeight.Bold, Color.White), maxLines = 1)
            }
            // Declared after the overlay, so the duration badge stays visible even on the current
            // video's card.
            item.duration?.takeIf { it.isNotBlank() }?.let { dur ->
                T(
                    dur,
                    ltr(tg(11f, FontWeight.SemiBold, Color.White, lineHeight = 14f)),
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(5.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xCC000000))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    maxLines = 1,
                )
            }
            // Red strip marks the current video.
            if (isLive) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp).background(ytRed))
        }
        VSpace(6.dp)
        T(item.title, tg(13.5f, FontWeight.SemiBold, Color.White, lineHeight = 19f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // As in RelatedRow, a date of zero or below hides both the spacer and the date line.
        item.publishedAt.takeIf { it > 0L }?.let {
            VSpace(2.dp)
            T(DateFmt.dayPill(it), tg(12f, color = Color(0xFFAAB4C0), lineHeight = 16f), maxLines = 1)
        }
    }
}
