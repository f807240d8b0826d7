package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.ItemStatus
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.components.Chrome
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.tr

// Signals hub — Actions / Advice / Videos sections + the unified feed.
// Hub (SignalsHub), Actions basket picker (ActionsBasketPicker), section
// row filters (actionRowsOf*), plus per-row chrome (HubCard, DoneWrapper).

// How long a row counts as "still pending".
private const val PENDING_MAX_AGE_MS: Long = 7L * 24 * 3600 * 1000

// ── Section row filters ─────────────────────────────────────────────────

/// Actions: trading signals (not watchlists, not invalidated) on one of
/// the member's own baskets.
fun actionRowsOf(vm: AppViewModel): List<FeedRow> =
    vm.feedRows.filter { row ->
        row is FeedRow.Signal &&
            row.item.status != ItemStatus.Watchlist &&
            !row.item.isInvalidated &&
            vm.isMyBasket(vm.basketOf(row.item))
    }

/**
 * Keeps the feed order, as do the other filters.
 */
fun adviceRowsOf(vm: AppViewModel): List<FeedRow> =
    vm.feedRows.filter { it is FeedRow.Voice }

fun videoRowsOf(vm: AppViewModel): List<FeedRow> =
    vm.feedRows.filter { it is FeedRow.Video }

/// Action rows of one basket; rows without a basket (None) show under every basket.
fun actionRowsOfBasket(vm: AppViewModel, basket: RiskBasket): List<FeedRow> =
    actionRowsOf(vm).filter { row ->
        val rowBasket = (row as? FeedRow.Signal)?.let { vm.basketOf(it.item) }
        // Non-Signal rows never reach here, because actionRowsOf keeps only signals.
        rowBasket == basket || rowBasket == RiskBasket.None
    }

fun rowsForSection(vm: AppViewModel, s: AppViewModel.SignalsSection): List<FeedRow> =
    when (s) {
        AppViewModel.SignalsSection.Actions -> actionRowsOf(vm)
        AppViewModel.SignalsSection.Advice -> adviceRowsOf(vm)
        AppViewModel.SignalsSection.Videos -> videoRowsOf(vm)
        // Everything in the feed, including watchlist and invalidated signals that Actions drops.
        AppViewModel.SignalsSection.All -> vm.feedRows
    }

// ── Pending counts ──────────────────────────────────────────────────────

/// Rows of [list] the user hasn't marked done and that are still fresh.
@Composable
private fun pendingCount(model: AppViewModel, list: List<FeedRow>): Int {
    val ctx = LocalContext.current
    // A row counts only while both hold: not done, and fresh. A row with no parsable date counts
    // as fresh, so it stays pending until marked done.
    return list.count { !SeenStore.isDone(ctx, it.doneKey) && isFresh(it) }
}

/// Done/seen key of a video, by its id.
fun videoDoneKey(id: String) = "video_$id"

/// Daily videos not yet seen and published within the pending window.
@Composable
internal fun dailyVideoPending(model: AppViewModel): Int {
    val ctx = LocalContext.current
    // PENDING_MAX_AGE_MS is 7 days, which is 604,800,000 ms. At now = 1,000,000,000,000 the cutoff
    // is 999,395,200,000, and a video published exactly at the cutoff still counts.
    val cutoff = System.currentTimeMillis() - PENDING_MAX_AGE_MS
    // Videos are counted by the seen flag, not the done flag. The key must be built with
    // videoDoneKey so it matches the key used where the video is marked.
    return model.videosDaily.count { !SeenStore.isSeen(ctx, videoDoneKey(it.id)) && it.publishedAt >= cutoff }
}

/// Feed rows not done, still fresh and newer than the last review.
@Composable
internal fun allPending(model: AppViewModel): Int {
    val ctx = LocalContext.current
    // On top of the pendingCount rule, the row's date must also be newer than the last review.
    return model.feedRows.count {
        !SeenStore.isDone(ctx, it.doneKey) && isFresh(it) &&
            SeenStore.isNewerThanReviewed(ctx, Jalali.epochOfIso(it.sortKey))
    }
}

/// A row without a parsable date always counts as fresh.
fun isFresh(row: FeedRow): Boolean =
    Jalali.epochOfIso(row.sortKey)?.let { System.currentTimeMillis() - it <= PENDING_MAX_AGE_MS } ?: true

// ════════════════════════════════════════════════════════════════════════
//   Signals hub
// ════════════════════════════════════════════════════════════════════════

@Composable
fun SignalsHub(vm: AppViewModel, modifier: Modifier = Modifier) {
    val accent = LocalAccent.current
    val actionRows = actionRowsOf(vm)
    val adviceRows = adviceRowsOf(vm)
    val videoRows = videoRowsOf(vm)
    val feedRows = vm.feedRows

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 16.dp, end = 14.dp, bottom = Chrome.navClear),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Board message above everything, behind its own visibility gate.
        if (vm.welcomeVoiceCardVisible) item(key = "welcome") { WelcomeVoiceCard(vm) }

        item(key = "head") {
            T(tr("صدا", "Voice"), vz(19.0, FontWeight.ExtraBold, color = Pal.ink))
        }

        item(key = "actions") { ActionsSection(vm, actionRows) }

        item(key = "advice") { AdviceSection(vm, adviceRows) }

        item(key = "videos") { VideosSection(videoRows, vm) }

        item(key = "daily") { DailySection(vm) }

        // Both banner slots need keys distinct from the section keys. This one sits above the full
        // feed, the other one below it.
        item(key = "slot:signals.hubTop") { HubBannerSlot(OptionsSlotId.SignalsHubTop, vm) }

        // The whole channel feed, unfiltered.
        item(key = "all") { AllSection(vm, feedRows) }

        item(key = "slot:signals.hub") { HubBannerSlot(OptionsSlotId.SignalsHub, vm) }
    }
}

// ════════════════════════════════════════════════════════════════════════
//   Actions basket picker — members choose which basket to act on.
// ════════════════════════════════════════════════════════════════════════

@Composable
fun ActionsBasketPicker(vm: AppViewModel, modifier: Modifier = Modifier) {
    val accent = LocalAccent.current
    val ctx = LocalContext.current
    val shown = vm.myBaskets

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 14.dp, end = 14.dp, bottom = Chrome.navClear),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "head") { ActionsBasketHead(vm, shown) }
        // Lazy keys must be unique, so two baskets with the same name would clash in this list.
        items(shown, key = { it.name }) { basket ->
            ActionsBasketItem(basket, vm, ctx)
        }
        // Capital CTA.
        item(key = "capital-cta") { ActionsBasketCapitalCta(vm, accent) }
    }
}

@Composable
fun HubCard(
    icon: Int, title: String, subtitle: String, badgeCount: Int, doneCount: Int,
    color: Color, onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .tap { onClick() }
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, size = 24.dp, tint = color)
        Column(Modifier.weight(1f)) {
            T(title, vz(14.0, FontWeight.ExtraBold), maxLines = 1)
            Spacer(Modifier.height(4.dp))
            T(subtitle, vz(11.0, lineHeight = 18.0, color = Pal.muted2))
        }
        // The red count takes priority over the done check. With both at zero only the chevron
        // shows.
        if (badgeCount > 0) {
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(Pal.red),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    Fa.d(badgeCount),
                    vz(11.5, FontWeight.ExtraBold, color = Pal.ink),
                    maxLines = 1,
                )
            }
        } else if (doneCount > 0) {
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(Pal.greenBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ic.check, size = 15.dp, tint = Pal.green)
            }
        }
        Icon(Ic.chevron, size = 18.dp, tint = Pal.muted3)
    }
}

/// Shared "done / انجام شد" wrapper — keyed by SeenStore.
///
/// The button sits directly under the content it refers to. Once done the
/// content ghosts, a big centered stamp confirms, and the button itself
/// becomes the undo ("برگرداندن").
@Composable
internal fun DoneWrapper(
    rowKey: String,
    label: String,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    val accent = LocalAccent.current
    val done = SeenStore.isDone(ctx, rowKey)
    // Keyed on rowKey so a recycled slot showing a different row starts from 0. With 0 the 700 ms
    // gate below never blocks an undo, so only a tap made in this composition arms it.
    var lastTap by remember(rowKey) { mutableStateOf(0L) }
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth()) {
            // A done row stays visible at 0.45 alpha instead of being removed, so it can still be
            // undone in place.
            Box(Modifier.fillMaxWidth().alpha(if (done) 0.45f else 1f)) { content() }
            // Declared after the content so the Box draws the stamp on top of the ghosted content.
            if (done) Box(
                Modifier.align(Alignment.Center).size(64.dp).clip(CircleShape).background(Pal.greenBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ic.check, size = 36.dp, tint = Pal.green)
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (done) Pal.pill else accent)
                .tap {
                    if (done) {
                        // Ignore an undo tap landing right after marking done
                        // (a double tap).
                        if (System.currentTimeMillis() - lastTap > 700L) {
                            SeenStore.unmarkDone(ctx, rowKey)
                        }
                    } else {
                        // Stamped before markDone so the time is already set when the button turns
                        // into undo.
                        lastTap = System.currentTimeMillis()
                        SeenStore.markDone(ctx, rowKey)
                    }
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (done) {
                Icon(Ic.refresh, size = 18.dp, tint = Pal.pillFg)
            } else {
                Box(Modifier.size(20.dp).clip(CircleShape).border(2.dp, Pal.ink, CircleShape))
            }
            T(
                if (done) tr("برگرداندن", "Undo") else label,
                vz(if (done) 13.0 else 13.5, if (done) FontWeight.Bold else FontWeight.ExtraBold,
                    color = if (done) Pal.pillFg else Pal.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
