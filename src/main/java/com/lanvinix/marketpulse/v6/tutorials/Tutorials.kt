/*
 * Shows the video tutorials held in TutorialsStore as category-grouped cards, and swaps to a
 * spinner, an empty notice or a retry screen based on the store's listing, failed and loading
 * state. TutorialsScreen starts a refresh on first composition, and a forced refresh (third
 * argument true) on pull or retry. Both pass the view model's scope, not the composition scope.
 * Tapping a row turns the tutorial into a VideoItem through toVideoItem and hands it to
 * AppViewModel.openVideo. TutorialRow owns the per-row description expansion, and TutorialThumb
 * loads the thumbnail through ImageCache.
 */
package com.lanvinix.marketpulse.v6.tutorials

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.UriImage
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import java.util.Locale

/**
 * Prepended to each tutorial id when toVideoItem builds a VideoItem id.
 */
const val TUTORIAL_ID_PREFIX = "tut_"
val TutorialsTile = Color(0xFFEC5C7E)
/**
 * Opens the screen by pushing Route.Tutorials onto NavBus.
 */
fun openTutorials() = NavBus.push(Route.Tutorials)

/**
 * Null, zero or negative seconds give null, so callers show no duration at all. For 3725 s: h=1,
 * m=2, s=5, giving "1:02:05". For 125 s: h=0, so the short form gives "2:05". Locale.US keeps the
 * digits ASCII whatever the device locale is.
 */
fun clockOf(sec: Int?): String? = sec?.takeIf { it > 0 }?.let {
    val h = it / 3600
    val m = it % 3600 / 60
    val s = it % 60
    if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}

/**
 * Converts first, so the player only ever receives a VideoItem.
 */
fun playTutorial(vm: AppViewModel, t: TutorialsApi.Tutorial) = vm.openVideo(t.toVideoItem())

/**
 * A blank title falls back to the localized "Video tutorial" label, and a blank description
 * becomes null. The duration arrives already formatted by clockOf, which may be null.
 */
fun TutorialsApi.Tutorial.toVideoItem() = VideoItem(
    "$TUTORIAL_ID_PREFIX$id",
    title.ifBlank { L.t("آموزش ویدئویی", "Video tutorial") },
    description.ifBlank { null },
    url,
    thumbnail,
    clockOf(durationSec),
    updatedAt,
    files
)

@Composable
fun TutorialsScreen(vm: AppViewModel) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on Unit, so it runs once each time the screen enters composition; it uses the store's
    // non-forced refresh.
    LaunchedEffect(Unit) { TutorialsStore.refresh(context, vm.viewModelScope) }
    // Drives only the pull indicator, and is set only by the pull gesture.
    var pulled by remember { mutableStateOf(false) }
    LaunchedEffect(pulled) {
        if (!pulled) return@LaunchedEffect
        // Keeps the indicator up for at least 600 ms even if loading finishes at once. After that,
        // snapshotFlow waits for the first moment loading is false; if it already is, first
        // returns immediately.
        delay(600)
        snapshotFlow { TutorialsStore.loading }.first { !it }
        pulled = false
    }
    val listing = TutorialsStore.listing
    val failed = TutorialsStore.failed
    // Zero when no listing exists yet, so a null listing and an empty one look the same in the
    // checks below.
    val count = listing?.items?.size ?: 0
    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        TopBar(
            tr("آموزش\u200cهای ویدئویی", "Video tutorials"),
            { nav.popAnimated(scope) },
            when {
                // Items plus a failure means the list on screen is older data the last refresh
                // could not replace.
                failed && count > 0 -> tr("در انتظار شبکه…", "Waiting for network…")
                // Only the English text varies for singular: 1 gives "1 video", 4 gives "4
                // videos".
                count > 0 -> tr("$count ویدیو", if (count == 1) "1 video" else "$count videos")
                else -> null
            }
        )
        PullToRefreshBox(
            isRefreshing = pulled,
            onRefresh = { pulled = true; TutorialsStore.refresh(context, vm.viewModelScope, true) },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            // Order matters. A null listing that has not failed shows the spinner. Any failure
            // with no items shows Failed, even when the listing is null. A listing that loaded but
            // is empty shows Empty. So the else branch needs count > 0, which implies a non-null
            // listing.
            when {
                listing == null && !failed -> Loading()
                count == 0 && failed -> Failed { TutorialsStore.refresh(context, vm.viewModelScope, true) }
                count == 0 -> Empty()
                else -> TutorialList(listing!!) { playTutorial(vm, it) }
            }
        }
    }
}

/** Groups tutorials by category in listing order; tutorials whose category isn't listed go last. */
private fun groupsOf(listing: TutorialsApi.Listing): List<Pair<String, List<TutorialsApi.Tutorial>>> {
    // The categories' order sets the group order. Each category filters the full item list, and
    // categories with no items are skipped. With categories [a, b] and items in a and c, the
    // result is the a group, then "More tutorials" holding the c item. A category key listed twice
    // would repeat its items.
    val known = listing.categories.map { it.key }.toSet()
    val out = ArrayList<Pair<String, List<TutorialsApi.Tutorial>>>()
    for (cat in listing.categories) {
        val items = listing.items.filter { it.category == cat.key }
        // L.t picks the Persian or English title, mirroring the tr calls used for other labels.
        if (items.isNotEmpty()) out += L.t(cat.title, cat.titleEn) to items
    }
    val other = listing.items.filter { it.category !in known }
    if (other.isNotEmpty()) out += L.t("سایر آموزش\u200cها", "More tutorials") to other
    return out
}

@Composable
private fun TutorialList(listing: TutorialsApi.Listing, onOpen: (TutorialsApi.Tutorial) -> Unit) {
    val groups = groupsOf(listing)
    // Each group's card is one lazy item rather than one item per row, so the rounded clip and
    // card background wrap all its rows together.
    LazyColumn(Modifier.fillMaxSize()) {
        // Lazy item keys must be unique. The fixed names plus the "h"/"g" index prefixes keep each
        // header key distinct from its card key.
        item("top") { VSpace(8.dp) }
        groups.forEachIndexed { gi, (title, rows) ->
            item("h$gi") {
                Text(
                    text = title,
                    style = tg(size = 13.5f, weight = FontWeight.Bold, color = TgC.text2),
                    maxLines = 1,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 10.dp)
                )
            }
            item("g$gi") {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp).clip(RoundedCornerShape(16.dp))
                        .background(TgC.card)
                ) {
                    rows.forEachIndexed { index, row ->
                        TutorialRow(row, showDivider = index > 0) { onOpen(row) }
                    }
                }
            }
        }
        item("foot") {
            Text(
                text = tr("ویدیوها توسط تیم ما منتشر می\u200cشوند.", "Videos are published by our team."),
                style = tg(size = 12.5f, color = TgC.text3),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 10.dp)
            )
        }
        // Adds bottom space equal to the navigation bar inset so the footer is not covered.
        item("nav") { Spacer(Modifier.navigationBarsPadding()) }
    }
}

/**
 * @param showDivider draws a separator along the top of this row, inset to the text column.
 */
@Composable
internal fun TutorialRow(tutorial: TutorialsApi.Tutorial, showDivider: Boolean, onClick: () -> Unit) {
    // rememberSaveable keyed by id keeps the expansion across configuration changes and resets it
    // when the row shows a different tutorial. clamped is plain remember because layout measures
    // it again.
    var expanded by rememberSaveable(tutorial.id) { mutableStateOf(false) }
    var clamped by remember(tutorial.id) { mutableStateOf(false) }
    val accent = LocalAccent.current
    Box(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .press(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            TutorialThumb(tutorial, Modifier.width(128.dp))
            Column(Modifier.weight(1f).padding(top = 1.dp)) {
                T(
                    tutorial.title.ifBlank { tr("آموزش ویدئویی", "Video tutorial") },
                    tg(size = 15.5f, weight = FontWeight.Bold, lineHeight = 22f),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                if (tutorial.description.isNotBlank()) {
                    VSpace(3.dp)
                    Text(
                        text = latinDigits(tutorial.description),
                        style = tg(size = 13.5f, color = TgC.text2, lineHeight = 20f),
                        maxLines = if (expanded) Int.MAX_VALUE else 3,
                        overflow = TextOverflow.Ellipsis,
                        onTextLayout = { if (!expanded) clamped = it.hasVisualOverflow }
                    )
                    // The toggle appears only when the 3-line limit actually cut text, or while
                    // the text is expanded.
                    if (clamped || expanded) {
                        T(
                            if (expanded) tr("کمتر", "Less") else tr("بیشتر", "More"),
                            tg(size = 13.5f, weight = FontWeight.Bold, color = accent),
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .press(onClick = { expanded = !expanded })
                                .padding(horizontal = 2.dp, vertical = 2.dp)
                        )
                    }
                }
                // Shows only the number of attached files; the files themselves are passed on
                // through toVideoItem.
                if (tutorial.files.isNotEmpty()) {
                    VSpace(4.dp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TgIcon(TgIcons.attachFile, TgC.text2, 15.dp)
                        Spacer(Modifier.width(3.dp))
                        T(
                            tr("${tutorial.files.size} فایل پیوست", if (tutorial.files.size == 1) "1 attached file" else "${tutorial.files.size} attached files"),
                            tg(size = 12.5f, color = TgC.text2),
                            maxLines = 1
                        )
                    }
                }
            }
        }
        // Drawn inside the row's Box, aligned to the top, so it overlays the row edge instead of
        // adding height.
        if (showDivider) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth()
                    .padding(start = 152.dp) // 12 pad + 128 thumb + 12 gap — align with the text column
                    .height(0.6.dp)
                    .background(TgC.sep)
            )
        }
    }
}

/** Server thumbnail with a play glyph + duration pill; plain play tile while loading or when absent. */
@Composable
fun TutorialThumb(t: TutorialsApi.Tutorial, modifier: Modifier = Modifier, size: Dp = 34.dp, corner: Dp = 10.dp) {
    val context = LocalContext.current
    // Keyed on the thumbnail, so a new thumbnail resets uri to null and the previous image is not
    // shown while the new one resolves. A null thumbnail leaves the dark tile with only the play
    // glyph.
    var uri by remember(t.thumbnail) { mutableStateOf<Uri?>(null) }
    LaunchedEffect(t.thumbnail) { uri = t.thumbnail?.let { ImageCache.uriOf(context, it) } }
    Box(
        modifier = modifier.aspectRatio(16f / 9f).clip(RoundedCornerShape(corner)).background(Color(0xFF10161E)),
        contentAlignment = Alignment.Center
    ) {
        // Box draws its children in order, so the image sits below the play circle and the
        // duration pill.
        uri?.let { UriImage(it, Modifier.fillMaxSize(), corner, ContentScale.Crop, maxEdge = 480) }
        Box(
            Modifier.size(size).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center
        ) { TgIcon(TgIcons.playArrowFill, Color.White, size * 0.62f) }
        // The pill is omitted when clockOf returns null, meaning there is no positive duration.
        clockOf(t.durationSec)?.let { dur ->
            T(
                dur,
                tg(size = 11f, weight = FontWeight.SemiBold, color = Color.White, lineHeight = 14f).ltr(),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(5.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                maxLines = 1
            )
        }
    }
}

/**
 * Loading, Empty and Failed all scroll vertically so their content can pass pull gestures to
 * PullToRefreshBox through nested scrolling, even when it is short.
 */
@Composable
private fun Loading() = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 120.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) { CircularProgressIndicator(Modifier.size(34.dp), LocalAccent.current, strokeWidth = 3.dp) }

@Composable
private fun Empty() = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 32.dp, top = 96.dp, end = 32.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    // Reuses the tile color at 13% alpha for the circle behind the icon.
    Box(Modifier.size(92.dp).clip(CircleShape).background(TutorialsTile.copy(alpha = 0.13f)), Alignment.Center) {
        TgIcon(TgIcons.SmartDisplay, TutorialsTile, 46.dp)
    }
    VSpace(18.dp)
    T(
        tr("هنوز آموزشی منتشر نشده", "No tutorials yet"),
        tg(size = 18f, weight = FontWeight.Bold).copy(textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    )
    VSpace(6.dp)
    T(
        tr("ویدیوهای آموزش کار با اپ و ربات تلگرام به\u200cزودی همین\u200cجا می\u200cآیند.", "Videos on using the app and the Telegram bot will appear here soon."),
        tg(size = 14.5f, color = TgC.text2, lineHeight = 22f).copy(textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    )
}

@Composable
private fun Failed(onRetry: () -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 32.dp, top = 96.dp, end = 32.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    TgIcon(TgIcons.CloudDownload, TgC.text3, 56.dp)
    VSpace(14.dp)
    T(
        tr("آموزش\u200cها دریافت نشد", "Couldn't load tutorials"),
        tg(size = 17f, weight = FontWeight.Bold).copy(textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    )
    VSpace(6.dp)
    T(
        tr("اتصال اینترنت را بررسی کنید و دوباره امتحان کنید.", "Check your connection and try again."),
        tg(size = 14.5f, color = TgC.text2, lineHeight = 22f).copy(textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    )
    VSpace(20.dp)
    // Disabled while the store is loading, so a retry cannot start while a fetch is still running.
    PrimaryButton(
        text = tr("تلاش دوباره", "Try again"),
        onClick = onRetry,
        enabled = !TutorialsStore.loading,
        icon = TgIcons.refresh
    )
}
