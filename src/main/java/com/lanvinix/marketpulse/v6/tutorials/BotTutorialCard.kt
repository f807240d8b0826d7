/*
 * Shows an entry card for the "bot" tutorial videos held by TutorialsStore, and plays a tapped
 * video through playTutorial. The card asks the store to refresh and reads the current list on
 * each composition. In Telegram mode the header acts as the control: it either plays the only
 * video or shows and hides the list. Otherwise the list is always visible and only its rows
 * respond to taps. tutorialCoversBotSheet separately reports whether the video now playing has an
 * id starting with "tut_".
 */
package com.lanvinix.marketpulse.v6.tutorials

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr

/** True while the playing video is a tutorial (its id starts with "tut_"). */
fun tutorialCoversBotSheet(vm: AppViewModel): Boolean =
    vm.playingVideo?.id?.startsWith("tut_") == true

/**
 * "Video tutorial" entry for connecting the Telegram bot. Shows the tutorial
 * videos listed under "bot"; hidden while there are none.
 *
 * Telegram mode is compact: it starts collapsed and expands inline (a single
 * video plays immediately); otherwise the full descriptive strip and the
 * list are shown.
 */
@Composable
fun BotTutorialCard(vm: AppViewModel) {
    // The context is read during composition because refresh needs it and the LaunchedEffect block
    // cannot read composition locals; refresh gets the view model's scope rather than the effect's
    // own scope.
    val context = LocalContext.current
    // Fetch the tutorials once when the card enters composition.
    LaunchedEffect(Unit) { TutorialsStore.refresh(context, vm.viewModelScope) }
    val videos = TutorialsStore.itemsOf("bot")
    // An empty list, including before the first refresh has filled the store, draws nothing at
    // all, so there is no empty state to style.
    if (videos.isEmpty()) return

    val accent = LocalAccent.current
    // Example: compact with three videos and expanded false shows only the header reading "3
    // videos". One tap sets expanded, so showList becomes true and the three rows appear.
    val compact = vm.telegramActive
    // rememberSaveable keeps the open or closed state across configuration changes, not only
    // across recompositions.
    val expanded = rememberSaveable { mutableStateOf(false) }
    val showList = !compact || expanded.value

    // The direction is forced from L.direction, so the order of icon, text and arrow follows it
    // rather than the host layout.
    CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
        Column(
            Modifier.padding(top = 14.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Pal.inner)
                .border(1.dp, Pal.line, RoundedCornerShape(14.dp))
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .then(
                        if (compact) Modifier.press {
                            // With exactly one video there is nothing to choose from, so the tap
                            // plays it directly instead of opening a one-row list.
                            if (videos.size == 1) playTutorial(vm, videos.first())
                            else expanded.value = !expanded.value
                        } else Modifier
                    )
                    .padding(horizontal = 13.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(30.dp).clip(CircleShape)
                        .background(accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) { TgIcon(TgIcons.playArrowFill, accent, 19.dp) }
                Column(Modifier.weight(1f)) {
                    T(
                        tr("آموزش ویدئویی اتصال ربات", "Video guide: connecting your bot"),
                        vz(12.0, weight = FontWeight.ExtraBold)
                    )
                    // The subtitle has three cases: a description in full mode, a replay hint for
                    // a single compact video, and a video count for several compact videos.
                    T(
                        if (!compact) {
                            tr("قدم‌به‌قدم ببینید ربات را چطور بسازید و این‌جا وصل کنید.",
                                "Watch step by step how to create your bot and connect it here.")
                        } else if (videos.size == 1) {
                            tr("برای دیدن دوباره بزنید", "Tap to watch again")
                        } else {
                            tr("${videos.size} ویدیو", "${videos.size} videos")
                        },
                        vz(10.5, lineHeight = 18.0, color = Pal.muted2)
                    )
                }
                // The arrow appears only when a tap toggles the list, and it turns 180 degrees
                // while the list is open.
                if (compact && videos.size > 1) {
                    TgIcon(TgIcons.keyboardArrowDown, Pal.muted2, 22.dp,
                        Modifier.rotate(if (expanded.value) 180f else 0f))
                }
            }
            if (showList) {
                videos.forEach { v ->
                    BotTutorialRow(v) { playTutorial(vm, v) }
                }
                // Spacer below the last row, giving the list bottom padding inside the rounded
                // border.
                Box(Modifier.height(5.dp))
            }
        }
    }
}

/**
 * One tappable list row: a fixed-width thumbnail followed by the title, which fills the rest of
 * the width.
 */
@Composable
private fun BotTutorialRow(video: TutorialsApi.Tutorial, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().press(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Wide cover thumbnail.
        TutorialThumb(video, Modifier.width(104.dp), 28.dp, 9.dp)
        // A blank title falls back to a generic label. Long titles wrap to at most three lines and
        // then end with an ellipsis.
        T(
            video.title.ifBlank { tr("آموزش ویدئویی", "Video tutorial") },
            vz(11.5, weight = FontWeight.Bold, lineHeight = 19.0),
            Modifier.weight(1f), maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}
