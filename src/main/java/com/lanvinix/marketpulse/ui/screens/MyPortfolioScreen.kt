/*
 * Shows the user's own holdings and polls them from AppViewModel. Polling runs every 30 seconds,
 * only while logged in and while the lifecycle is at least STARTED. buildMyPortfolioItems fills
 * the lazy list in this order: top slot, event card, summary, events list, notices, open holdings,
 * then closed holdings. The floating add button fades out whenever the summary item's bottom
 * reaches the band it occupies; the check reads the list's layout info through a derived state.
 * The holding event cards share one selection, input and preview state held in the view model,
 * check input locally with evtValidate, and offer confirm only after a fresh server preview.
 * Server-sent texts fall back to bundled Persian through evtOr.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Chrome
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.net.MyHoldingsSummary
import com.lanvinix.marketpulse.util.Fa
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.util.Jalali
import androidx.compose.ui.text.style.TextOverflow
import com.lanvinix.marketpulse.net.netSellRialOf
import com.lanvinix.marketpulse.net.PriceState
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.floor
import java.util.Locale
import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.net.HoldingEventKind
import com.lanvinix.marketpulse.net.HoldingEventCardKind
import com.lanvinix.marketpulse.net.HoldingEventPreview
import androidx.compose.foundation.layout.heightIn
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons

/**
 * Gap between the floating add button and the top of the navigation bar. summaryInsetPx adds it to
 * ADD_FAB_HEIGHT, so the padding here and the overlap math must keep the same value.
 */
private val ADD_FAB_BOTTOM = 92.dp
/**
 * Height of the floating add button, used both for its Row and for the band the summary must stay
 * clear of (92dp + 48dp = 140dp above the navigation bar).
 */
private val ADD_FAB_HEIGHT = 48.dp

/**
 * ARGB hex: each background and border pair shares a hue, differing only in alpha.
 * Each pair shares one RGB value; the border's higher alpha byte makes it stronger than the fill.
 */
// پس‌زمینهٔ طلایی کم‌رنگ برای نشان رویدادهای بررسی‌نشده
private val EvtGoldBg = Color(0x1FE6B450)
/**
 * Border for the New event card, drawn over EvtGoldBg by HoldingEventCard.
 */
private val EvtGoldBorder = Color(0x5CE6B450)
/**
 * Amber pair used by HoldingEventCard for every card kind other than New: Rights, Fix and None.
 */
private val EvtAmberBg = Color(0x24FF9F45)
private val EvtAmberBorder = Color(0x70FF9F45)

/**
 * Root of the portfolio tab. It starts loading and polling, tracks whether the summary item
 * overlaps the button band, and layers the floating add button over the lazy list.
 */
@Composable
fun MyPortfolioScreen(vm: AppViewModel) {
    val accent = LocalAccent.current
    val loggedIn = vm.loggedIn
    // Runs on first composition and again each time loggedIn flips, in either direction, so a
    // login or logout triggers loadMyHoldings once.
    LaunchedEffect(loggedIn) {
        vm.loadMyHoldings()
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both the lifecycle and the login flag, so a logout cancels this coroutine and a new
    // login starts a fresh one. repeatOnLifecycle cancels the loop when the screen drops below
    // STARTED and restarts it on return. Each start fetches at once and then again every 30
    // seconds.
    LaunchedEffect(lifecycle, loggedIn) {
        if (!vm.loggedIn) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Rechecks vm.loggedIn on each pass, so the loop ends by itself after the current
            // delay if the flag turns false before the effect is restarted.
            while (vm.loggedIn) {
                vm.fetchMyHoldings()
                kotlinx.coroutines.delay(30_000L)
            }
        }
    }
    // Both values are read from the view model on each recomposition of this screen and handed
    // down to the list builder.
    val sum = vm.myHoldingsSummary
    val list = vm.myHoldings
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // True while the summary row reaches into the area kept for the add button above the navigation bar.
    val summaryInsetPx = WindowInsets.navigationBars.getBottom(density) +
        with(density) { (ADD_FAB_BOTTOM + ADD_FAB_HEIGHT).roundToPx() }
    // derivedStateOf re-reads the layout info after each scroll or layout pass, but triggers
    // recomposition only when the Boolean flips. Example at density 3 with a 60px navigation bar:
    // the inset is 60 + 140×3 = 480px. With viewportEndOffset 2000, the limit is 1520. A summary
    // at offset 1400 with size 300 ends at 1700, past the limit, so the result is true and the
    // button hides.
    val summaryOverlapsFab = remember(listState, summaryInsetPx) {
        derivedStateOf {
            // This key must match the one given to the summary item in buildMyPortfolioItems. When
            // the summary is scrolled out of view, there is no match and the result is false, so
            // the button shows.
            val summary = listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "my-summary" }
                ?: return@derivedStateOf false
            val bottom = summary.offset + summary.size
            bottom > listState.layoutInfo.viewportEndOffset - summaryInsetPx
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The bottom content padding (navClear + 70dp) lets the last card scroll above the
        // navigation area and the button. imePadding shrinks the list while the keyboard is up,
        // for example while typing into the event inputs.
        LazyColumn(
            Modifier.fillMaxSize().imePadding(), listState,
            contentPadding = PaddingValues(start = 14.dp, top = 14.dp, end = 14.dp,
                bottom = Chrome.navClear + 70.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The overlap flag is passed as the State object rather than its value, so reading it
            // is left to the summary item.
            buildMyPortfolioItems(vm, list, accent, sum, summaryOverlapsFab)
        }
        // The button's alignment and padding (navigation bar, then ADD_FAB_BOTTOM) mirror the band
        // computed in summaryInsetPx. It fades in over 160ms and fades out over 120ms.
        AnimatedVisibility(
            visible = !summaryOverlapsFab.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = ADD_FAB_BOTTOM),
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(120)),
        ) {
            Row(
                Modifier
                    .height(ADD_FAB_HEIGHT)
                    .clip(RoundedCornerShape(99.dp))
                    .background(accent).tap { vm.openMyHoldingEditor(null) }
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.add, size = 18.dp, tint = Pal.ink)
                T("افزودن سهم",
                    vz(13.0, FontWeight.ExtraBold, null, Pal.ink))
            }
        }
    }
}

// Fills the portfolio's lazy list: top slot, event card, summary, banners, then open and closed holdings.
private fun LazyListScope.buildMyPortfolioItems(
    model: AppViewModel,
    holdings: List<MyHolding>,
    accent: Color,
    summary: MyHoldingsSummary,
    summaryState: State<Boolean>,
) {
    // A fixed string key keeps this slot's position stable in the list state across reloads.
    item(key = "slot:myportfolio.top") { MyPortfolioTopSlot(model) }
    // Added only while the view model exposes an event card. The item has no key, so it is tracked
    // by position.
    model.myHoldingEventCard?.let { event ->
        item { HoldingEventCard(model, event, accent) }
    }
    // The "my-summary" key is what the overlap check in MyPortfolioScreen searches for. Renaming
    // it on one side alone would keep the button always visible.
    item(key = "my-summary") { SummaryItem(summary, model, accent, summaryState) }
    // The events list is toggled from SummaryCard's pending pill and from the close button inside
    // HoldingEventsList.
    if (model.myHoldingEventsListOpen) {
        item { HoldingEventsList(model) }
    }
    // The price lock notice takes precedence. The older-session date notice appears only when
    // sessionIsToday is explicitly false and there is at least one holding. A null market or a
    // null flag shows neither notice.
    if (model.myHoldingsMarket?.pricesLocked == true) {
        item { MarketLockNotice(model) }
    } else if (model.myHoldingsMarket?.sessionIsToday == false && holdings.isNotEmpty()) {
        // Prices come from an earlier session: show its date.
        val sessionDate = model.myHoldingsMarket?.sessionDate ?: ""
        item { DataDateNotice(sessionDate) }
    }
    // The error notice is added whether or not holdings are present, above the holding cards.
    model.myHoldingsError?.let { error ->
        item { ErrorNoticeItem(model, error)(this) }
    }
    // The empty state replaces all holding cards. The summary and notices above it are still
    // added.
    if (holdings.isEmpty()) {
        item { EmptyStateItem(model)(this) }
    } else {
        // partition keeps each group in the original order. Open holdings come first and closed
        // ones follow under their own header. Every id must be unique across both groups, because
        // LazyColumn throws on duplicate keys.
        val (openHoldings, closedHoldings) = holdings.partition { !it.closed }
        items(openHoldings, key = { it.id }) { holding -> HoldingCard(model, holding, accent) }
        if (closedHoldings.isNotEmpty()) {
            // The header, and therefore the closed section, appears only when at least one holding
            // is closed. The header shows the size of that group.
            item(key = "closed-head") { ClosedSectionHeader(closedHoldings.size) }
            items(closedHoldings, key = { it.id }) { holding -> HoldingCard(model, holding, accent) }
        }
    }
}

// Header above the closed holdings: a labelled pill with the count, followed by a divider line.
@Composable
internal fun ClosedSectionHeader(count: Int) {
    // Outer row: the labelled pill on the start side, then a divider that fills whatever width
    // remains.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Pal.circle)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ic.check, size = 15.dp, tint = Pal.muted)
            T(
                "\u0645\u0648\u0642\u0639\u06cc\u062a\u200c\u0647\u0627\u06cc \u0628\u0633\u062a\u0647\u200c\u0634\u062f\u0647 \u0645\u0646",
                vz(12.5, FontWeight.ExtraBold, color = Pal.text),
                maxLines = 1,
            )
            // The count is placed in parentheses after the label, with a smaller and more muted
            // style than the label.
            T(
                "(" + Fa.d(count) + ")",
                vz(11.5, FontWeight.Bold, color = Pal.muted2),
                maxLines = 1,
            )
        }
        // weight(1f) gives the 1dp line all leftover width after the pill, so the header spans the
        // full row.
        Box(Modifier.weight(1f).height(1.dp).background(Pal.line))
    }
}

/**
 * Card with the portfolio totals. A null summary shows only a status line in place of the figures.
 * showAdd defaults to false, so the in-card add button appears only when a caller asks for it.
 */
@Composable
internal fun SummaryCard(
    summary: MyHoldingsSummary?,
    model: AppViewModel,
    accent: Color,
    showAdd: Boolean = false
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            T(
                "\u062e\u0631\u06cc\u062f \u0645\u0646",
                vz(14.0, FontWeight.ExtraBold)
            )
            Spacer(modifier = Modifier.weight(1f))
            // Same action as the floating add button: opens the editor with no holding.
            if (showAdd) {
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(accent)
                        .tap { model.openMyHoldingEditor(null) }
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Ic.add, size = 15.dp, tint = Pal.ink)
                    T(
                        "\u0627\u0641\u0632\u0648\u062f\u0646 \u0633\u0647\u0645",
                        vz(11.5, FontWeight.ExtraBold, color = Pal.ink),
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
            }
            // Refresh control. Taps are disabled while myHoldingsLoading is true, and the icon
            // turns to the accent color as the loading cue. It calls loadMyHoldings(true), unlike
            // the screen's initial call, which passes no argument.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.inner)
                    .tap(enabled = (!model.myHoldingsLoading)) { model.loadMyHoldings(true) },
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                Icon(Ic.refresh, size = 16.dp, tint = if (model.myHoldingsLoading) accent else Pal.muted)
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        T(
            "\u0633\u0647\u0645\u200c\u0647\u0627\u06cc\u06cc \u06a9\u0647 \u0647\u0645\u06cc\u0646 \u062d\u0627\u0644\u0627 \u062f\u0631 \u067e\u0648\u0631\u062a\u0641\u0648\u06cc \u0648\u0627\u0642\u0639\u06cc \u062e\u0648\u062f\u062a\u0627\u0646 \u062f\u0627\u0631\u06cc\u062f \u0627\u06cc\u0646\u200c\u062c\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f \u2014 \u0686\u0647 \u062e\u0648\u062f\u062a\u0627\u0646 \u062e\u0631\u06cc\u062f\u0647 \u0628\u0627\u0634\u06cc\u062f\u060c \u0686\u0647 \u0627\u0632 \u0633\u0628\u062f\u0647\u0627\u06cc \u0686\u0634\u0645 \u0639\u0642\u0627\u0628. \u0628\u0627 \u0648\u0627\u0631\u062f \u06a9\u0631\u062f\u0646 \u0647\u0645\u0647\u060c \u0633\u0648\u062f \u0648 \u0632\u06cc\u0627\u0646 \u06a9\u0644 \u062f\u0627\u0631\u0627\u06cc\u06cc\u200c\u062a\u0627\u0646 \u0631\u0627 \u06cc\u06a9\u200c\u062c\u0627 \u0645\u06cc\u200c\u0628\u06cc\u0646\u06cc\u062f.",
            vz(10.5, lineHeight = 18.0, color = Pal.muted2)
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Import entry row. Its tap calls show on the view model's myImport.
        ImportEntry(accent) { model.myImport.show() }
        // The pending-events pill appears only for a positive count. Tapping it toggles the events
        // list that buildMyPortfolioItems inserts below the summary.
        val evtPending = model.myHoldingEventPendingCount
        if (evtPending > 0) {
            Spacer(modifier = Modifier.height(11.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(EvtGoldBg)
                    .tap { model.toggleHoldingEventsList() }
                    .padding(horizontal = 11.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // tpl replaces the {n} placeholder with Fa.d of the pending count.
                T(
                    tpl(
                        "{n} \u0631\u0648\u06cc\u062f\u0627\u062f \u0628\u0631\u0631\u0633\u06cc\u200c\u0646\u0634\u062f\u0647",
                        "n" to Fa.d(evtPending)
                    ),
                    vz(10.0, FontWeight.ExtraBold, color = Pal.text),
                    maxLines = 1
                )
                Icon(Ic.chevron, size = 12.dp, tint = Pal.muted)
            }
        }
        // Dash placeholder. It is used for the idle null-summary status and for today's profit or
        // loss cell when nothing could be measured.
        val todayText = "\u2014"
        val notScraped = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026"
        // With no summary, the status line shows the loading text while a load is running and the
        // dash otherwise.
        if (summary == null) {
            Spacer(modifier = Modifier.height(14.dp))
            T(
                if (model.myHoldingsLoading) notScraped else todayText,
                vz(12.0, FontWeight.Bold, color = Pal.muted2)
            )
        } else {
            Spacer(modifier = Modifier.height(14.dp))
            val marketInfo = model.myHoldingsMarket
            // When prices are locked, the value and running profit cells are replaced by plain
            // lines: paid cost, symbol count and, if anything was sold, realized profit.
            if (marketInfo?.pricesLocked == true) {
                // قیمت‌های بازار قفل است: فقط پول داده‌شده، تعداد نماد و سود محقق‌شده
                Line(
                    "\u067e\u0648\u0644 \u062f\u0627\u062f\u0647\u200c\u0634\u062f\u0647 (\u0645\u0648\u0642\u0639\u06cc\u062a\u200c\u0647\u0627\u06cc \u0628\u0627\u0632)",
                    Fa.money(summary.costOpenToman),
                    Pal.text,
                    suffix = "\u062a\u0648\u0645\u0627\u0646"
                )
                Spacer(modifier = Modifier.height(9.dp))
                Line(
                    "\u062a\u0639\u062f\u0627\u062f \u0646\u0645\u0627\u062f",
                    Fa.d(summary.symbolCount),
                    Pal.text
                )
                // Realized profit exists only for closed holdings, so the line needs closedCount
                // above zero.
                if (summary.closedCount > 0) {
                    Spacer(modifier = Modifier.height(9.dp))
                    Line(
                        "\u0633\u0648\u062f \u0645\u062d\u0642\u0642\u200c\u0634\u062f\u0647 (\u0641\u0631\u0648\u062e\u062a\u0647\u200c\u0647\u0627)",
                        Fa.signedMoney(summary.realizedToman),
                        plColor(summary.realizedToman),
                        ltr = true,
                        suffix = "\u062a\u0648\u0645\u0627\u0646"
                    )
                }
            } else {
                // موقعیت باز هست ولی درصد سود/زیان باز نیامده: قیمت‌ها در دسترس نیست
                val feePrice = if (summary.openCount > 0 && summary.unrealizedPercent == null)
                    "\u0642\u06cc\u0645\u062a\u200c\u0647\u0627 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a" else null
                // First row: today's value and running profit or loss. When feePrice is set (for
                // example openCount 3 with unrealizedPercent null), the value becomes a dash, the
                // suffix carries the note, the color is muted and no percent is shown. With
                // openCount 0, feePrice stays null and the signed amount is shown.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u0627\u0631\u0632\u0634 \u0627\u0645\u0631\u0648\u0632",
                        value = Fa.money(summary.valueOpenToman),
                        suffix = "\u062a\u0648\u0645\u0627\u0646",
                        color = Pal.text
                    )
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u0633\u0648\u062f / \u0632\u06cc\u0627\u0646 \u0628\u0627\u0632",
                        value = if (feePrice == null) Fa.signedMoney(summary.unrealizedToman) else "\u2014",
                        suffix = feePrice ?: "\u062a\u0648\u0645\u0627\u0646",
                        color = if (feePrice == null) plColor(summary.unrealizedToman) else Pal.muted2,
                        percent = if (feePrice == null) summary.unrealizedPercent?.let { Fa.pcSite(it) } else null
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Today's figure counts as known if at least one holding was measured today or
                    // the amount is non-zero. Otherwise the cell shows the dash with an
                    // explanatory suffix.
                    val hasToday = summary.todayMeasured > 0 || summary.todayPlToman != 0.0
                    // The percent is shown only when today's total equals its open-positions part,
                    // compared exactly as doubles. A total that includes any other amount gets no
                    // percent.
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u0633\u0648\u062f / \u0632\u06cc\u0627\u0646 \u0627\u0645\u0631\u0648\u0632",
                        value = if (hasToday) Fa.signedMoney(summary.todayPlToman) else todayText,
                        suffix = if (hasToday) "\u062a\u0648\u0645\u0627\u0646" else "\u0627\u0645\u0631\u0648\u0632 \u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647 \u0646\u0628\u0648\u062f",
                        color = if (hasToday) plColor(summary.todayPlToman) else Pal.muted2,
                        percent = if (hasToday && summary.todayPlToman == summary.todayPlOpenToman) summary.todayPlPercent?.let { Fa.pcSite(it) } else null
                    )
                    // Paid cost of the open positions, the same figure the locked branch shows as
                    // a line.
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u067e\u0648\u0644 \u062f\u0627\u062f\u0647\u200c\u0634\u062f\u0647",
                        value = Fa.money(summary.costOpenToman),
                        suffix = "\u062a\u0648\u0645\u0627\u0646",
                        color = Pal.text
                    )
                }
                // Both this line and the total line below need closed holdings. The spacing before
                // them differs (12dp, then 7dp).
                if (summary.closedCount > 0) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Line(
                        "\u0633\u0648\u062f \u0645\u062d\u0642\u0642\u200c\u0634\u062f\u0647 (\u0641\u0631\u0648\u062e\u062a\u0647\u200c\u0647\u0627)",
                        Fa.signedMoney(summary.realizedToman),
                        plColor(summary.realizedToman),
                        ltr = true,
                        suffix = "\u062a\u0648\u0645\u0627\u0646"
                    )
                }
                // Total profit or loss, shown only alongside the realized line.
                if (summary.closedCount > 0) {
                    Spacer(modifier = Modifier.height(7.dp))
                    Line(
                        "\u0633\u0648\u062f / \u0632\u06cc\u0627\u0646 \u06a9\u0644",
                        Fa.signedMoney(summary.totalPlToman),
                        plColor(summary.totalPlToman),
                        ltr = true,
                        suffix = "\u062a\u0648\u0645\u0627\u0646"
                    )
                }
                // Data-quality notes joined by a middle dot. Example: missingPrice 2 and
                // haltedToday 1 give two notes, "2 … · 1 …", with each count written by Fa.d. If
                // only one count is positive, there is a single note with no separator.
                if (summary.missingPrice > 0 || summary.haltedToday > 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                    val notes = mutableListOf<String>()
                    if (summary.missingPrice > 0) {
                        notes.add(Fa.d(summary.missingPrice) + " \u0646\u0645\u0627\u062f \u0642\u06cc\u0645\u062a \u0646\u062f\u0627\u0631\u062f")
                    }
                    if (summary.haltedToday > 0) {
                        notes.add(Fa.d(summary.haltedToday) + " \u0646\u0645\u0627\u062f \u0627\u0645\u0631\u0648\u0632 \u0645\u0639\u0627\u0645\u0644\u0647 \u0646\u0634\u062f\u0647")
                    }
                    T(
                        notes.joinToString(" \u00b7 "),
                        vz(10.0, FontWeight.Bold, color = Pal.muted2)
                    )
                }
            }
            // زمان آخرین به‌روزرسانی این ارقام
            val marketAsOf = model.myHoldingsMarket?.asOf
            // Null when asOf is missing or blank, or when Jalali.epochOfIso yields null. In each
            // of those cases the update-time line is left out.
            val portfolioUpdatedEpochMs = marketAsOf?.takeIf { it.isNotBlank() }?.let {
                Jalali.epochOfIso(it)
            }
            if (portfolioUpdatedEpochMs != null) {
                Spacer(modifier = Modifier.height(10.dp))
                T(
                    "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc: " + Jalali.clockOf(portfolioUpdatedEpochMs),
                    vz(9.5, FontWeight.Bold, color = Pal.muted3)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Status chips. The open count always appears; the sold count appears only if
            // positive.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Chip(Fa.d(summary.openCount) + " \u0628\u0627\u0632", Pal.inner, Pal.muted)
                if (summary.closedCount > 0) {
                    Chip(Fa.d(summary.closedCount) + " \u0641\u0631\u0648\u062e\u062a\u0647", Pal.inner, Pal.muted)
                }
                // Up and down chips are hidden while prices are locked and when no holding moved
                // today. Each chip also needs its own count above zero.
                if (marketInfo?.pricesLocked != true && summary.upToday + summary.downToday > 0) {
                    if (summary.upToday > 0) Chip(Fa.d(summary.upToday) + " \u0645\u062b\u0628\u062a", Pal.greenBgWeak, Pal.green)
                    if (summary.downToday > 0) Chip(Fa.d(summary.downToday) + " \u0645\u0646\u0641\u06cc", Pal.redBgWeak, Pal.red)
                }
            }
        }
    }
}

/** One holding's card: its actions, event chips, price lines and profit or loss banner. */
@Composable
internal fun HoldingCard(model: AppViewModel, holding: MyHolding, accentColor: Color) {
    // A closed holding is drawn quieter: the soft border and the muted symbol. Its money
    // lines, profit banner and P&L percent stay; the sell button, the event rows, the
    // price state line and today's P&L drop out.
    val closed = holding.closed
    // One card per holding. The border is softer for closed holdings, and the same card layout is
    // used in both list sections.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, if (closed) Pal.borderSoft else Pal.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The symbol is kept to one line with an ellipsis, so long symbols cannot push the
            // action buttons off the row.
            T(
                holding.symbol,
                vz(14.0, FontWeight.ExtraBold,
                    color = if (closed) Pal.muted else Pal.text),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (closed) {
                Spacer(Modifier.width(7.dp))
                Chip("فروخته شده", Pal.inner, Pal.muted)
            }
            Spacer(Modifier.weight(1f))
            // Only an open holding can be sold. Edit and delete stay available for closed ones.
            if (!closed) {
                TextBtn("فروش", accentColor, Pal.ink) { model.openSellSheet(holding) }
                Spacer(Modifier.width(6.dp))
            }
            TextBtn("ویرایش", Pal.inner, Pal.body) { model.openMyHoldingEditor(holding) }
            Spacer(Modifier.width(6.dp))
            ActionBtn(Ic.delete, Pal.red) { model.askDeleteMyHolding(holding) }
        }
        // ── Corporate-action event ──────────────────────────────────────────────
        // Event chips stay off a closed card.
        val event = if (closed) null else model.holdingEventOf(holding.symbol)
        // A pendingEventId alone is enough to show the pending chip, even before the event's
        // detail has been loaded.
        val hasEvent = !closed && (holding.pendingEventId != null || event != null)
        // The branches are tried in order. A pending event hides the applied and rejected chips.
        // The applied and rejected checks are reached only for open holdings without a pending
        // event.
        when {
            closed -> Unit
            hasEvent -> {
                Spacer(Modifier.height(8.dp))
                // Opens the event only once its detail is loaded (event != null);
                // until then the tap is inert.
                Box(
                    Modifier.tap(enabled = event != null) {
                        event?.let(model::openHoldingEvent)
                    },
                ) {
                    Chip("در انتظار تایید شما", EvtGoldBg, Pal.text)
                }
            }
            model.holdingEventJustApplied(holding.symbol) -> {
                Spacer(Modifier.height(8.dp))
                Chip("عددها اصلاح شد", Pal.greenBgWeak, Pal.green)
            }
            model.holdingEventRejected(holding.symbol) -> {
                Spacer(Modifier.height(8.dp))
                Chip("رویداد رد شد", Pal.inner, Pal.muted2)
            }
        }
        // While an event awaits the user's choice and no value is known, say why the
        // profit or loss is not shown.
        if (!closed && holding.pendingEventId != null && holding.valueToman == null) {
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(EvtGoldBg)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                T(
                    "تا تایید نوع افزایش سرمایه، سود و زیان این نماد نشان داده نمی‌شود",
                    vz(10.0, FontWeight.Bold, 17.0, Pal.body),
                )
            }
        } else if (!closed && holding.priceState != PriceState.Live &&
            holding.priceStateLabel.isNotBlank()
        ) {
            Spacer(Modifier.height(7.dp))
            T(
                holding.priceStateLabel,
                vz(10.0, FontWeight.Bold, 17.0, Pal.muted2),
            )
        }
        Spacer(Modifier.height(11.dp))
        // fmtQty groups whole quantities and gives fractional ones two decimals before Fa.d is
        // applied.
        Line("تعداد", Fa.d(fmtQty(holding.quantity)), Pal.body, suffix = "سهم")
        Spacer(Modifier.height(7.dp))
        // Break-even in rial: the effective buy price when positive, else the buy price.
        val breakevenPrice = holding.effBuyPrice?.let { if (it > 0) it else holding.buyPrice } ?: holding.buyPrice
        // Example: effBuyPrice 0 or null with buyPrice 12000 shows 12000. An effBuyPrice of 11500
        // shows 11500.
        Line("قیمت سر به سر", Fa.breakeven(breakevenPrice), Pal.body, suffix = "ریال")
        Spacer(Modifier.height(7.dp))
        Line("پول داده‌شده", Fa.money(holding.costToman), Pal.body, suffix = "تومان")
        if (closed) {
            // Net sell price after the sell fee; the gross price when no net can be computed.
            Spacer(Modifier.height(7.dp))
            // A closed holding with no sellPrice shows 0 as its net sell price.
            val sellPrice = holding.sellPrice
            val netSell = if (sellPrice != null) {
                // netSellRialOf may return null, and in that case the gross sellPrice is shown.
                netSellRialOf(holding.quantity, sellPrice, holding.sellFeeResolved) ?: sellPrice
            } else {
                0.0
            }
            // Adding 1e-6 before floor keeps a value just under a whole number from losing one
            // rial. 12345.9999996 becomes 12346, while 12345.7 becomes 12345.
            Line(tr("قیمت خالص فروش", "Net sell price"), Fa.grp(floor(netSell + 1e-6)), Pal.body, suffix = tr("ریال", "rial"))
        } else if (holding.price != null) {
            Spacer(Modifier.height(7.dp))
            // Labelled by whether the price is live or only the last recorded one.
            val priceLabel = if (holding.priceState == PriceState.Live) "قیمت امروز" else "آخرین قیمت ثبت‌شده"
            Line(priceLabel, Fa.money(holding.price), Pal.body, suffix = "ریال")
        }
        // The same value field is labelled as money returned for a closed holding and as today's
        // value for an open one.
        if (holding.valueToman != null) {
            Spacer(Modifier.height(7.dp))
            Line(if (closed) "پول برگشتی" else "ارزش امروز", Fa.money(holding.valueToman), Pal.text, suffix = "تومان")
        }
        // Profit or loss banner: running for an open holding, realized for a closed one.
        if (holding.plToman != null) {
            Spacer(Modifier.height(9.dp))
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (holding.plToman >= 0) Pal.greenBgWeak else Pal.redBgWeak)
                    .padding(horizontal = 11.dp, vertical = 9.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(
                        if (closed) "سود / زیان این معامله" else "سود / زیان",
                        vz(11.0, FontWeight.Bold, color = Pal.muted),
                        Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Signed amounts are pinned LTR.
                    T(
                        Fa.signedMoney(holding.plToman),
                        ltr(vz(12.5, FontWeight.ExtraBold, color = plColor(holding.plToman))),
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(4.dp))
                    T("تومان", vz(12.5, FontWeight.ExtraBold, color = plColor(holding.plToman)), maxLines = 1)
                    // The percent is optional and shares the amount's color.
                    if (holding.plPercent != null) {
                        Spacer(Modifier.width(7.dp))
                        T(
                            Fa.pcSite(holding.plPercent),
                            ltr(vz(11.5, FontWeight.ExtraBold, color = plColor(holding.plToman))),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Today's profit or loss, open holdings only.
        if (!closed && holding.todayPlToman != null && holding.todayPlToman != 0.0) {
            Spacer(Modifier.height(7.dp))
            // Hidden when today's amount is null or exactly zero.
            Line("سود / زیان امروز", Fa.signedMoney(holding.todayPlToman), plColor(holding.todayPlToman), ltr = true, suffix = "تومان")
        }
        // The user's note is shown only when it is not null or blank.
        if (!holding.note.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            T(holding.note, vz(11.0, lineHeight = 20.0, color = Pal.muted))
        }
        // Why the quantity or break-even last changed, in one plain line.
        holding.lastEventNote?.takeIf { it.isNotBlank() }?.let { note ->
            Spacer(Modifier.height(8.dp))
            T(
                note,
                vz(10.0, FontWeight.Bold, 18.0, Pal.muted2),
            )
        }
    }
}

/**
 * Whole quantities get comma thousands grouping, and anything else gets two decimals. Examples:
 * 1234567.0 gives "1,234,567", and 2.5 gives "2.50". A value outside Long range saturates in
 * toLong, fails the equality test, and falls through to the decimal format.
 */
private fun fmtQty(q: Double): String {
    val l = q.toLong()
    if (q == l.toDouble()) {
        // whole number → group thousands with ','
        val s = l.toString()
        return buildString { s.forEachIndexed { i, c ->
            if (i > 0 && (s.length - i) % 3 == 0) append(',')
            append(c)
        } }
    }
    // Locale.US keeps '.' as the decimal separator whatever the device locale is.
    return "%.2f".format(Locale.US, q)
}

// ── Style helpers ──
@Composable private fun plColor(d: Double): Color = if (d > 0) Pal.green else if (d < 0) Pal.red else Pal.body

// ── Tiny subviews ──

@Composable private fun Line(label: String, value: String, valueColor: Color, ltr: Boolean = false, suffix: String? = null) {
    // Label and value row. The label takes the leftover width and may wrap to two lines. The value
    // stays on one line and is ellipsized when too long.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(label, style = vz(11.0, FontWeight.Bold, color = Pal.muted), modifier = Modifier.weight(1f), maxLines = 2)
        Spacer(Modifier.width(6.dp))
        val style = vz(12.0, FontWeight.ExtraBold, color = valueColor)
        // Only the value switches to the LTR style. The suffix below uses the plain style in the
        // same color.
        T(value, style = if (ltr) style.ltr() else style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (suffix != null) { Spacer(Modifier.width(4.dp)); T(suffix, style = style, maxLines = 1) }
    }
}

/**
 * Summary tile: label, large value always in LTR, then a suffix line with an optional percent in
 * the value's color. Callers give the tiles weight(1f) so two tiles split a row evenly.
 */
@Composable private fun Cell(modifier: Modifier = Modifier, label: String, value: String, suffix: String, color: Color, percent: String? = null) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(Pal.inner).padding(horizontal = 11.dp, vertical = 10.dp)) {
        T(label, style = vz(10.0, FontWeight.Bold, color = Pal.muted2), maxLines = 1)
        Spacer(Modifier.height(5.dp))
        T(value, style = vz(13.5, FontWeight.ExtraBold, color = color).ltr(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(suffix, style = vz(9.5, FontWeight.Bold, color = Pal.muted2), maxLines = 1)
            if (percent != null) {
                Spacer(Modifier.width(6.dp))
                T(percent, style = vz(10.5, FontWeight.ExtraBold, color = color).ltr(), maxLines = 1)
            }
        }
    }
}

@Composable
private fun Chip(text: String, bg: Color, fg: Color) {
    // Pill-shaped tag with caller-chosen background and foreground colors.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) { T(text, vz(9.5, FontWeight.ExtraBold, color = fg)) }
}

@Composable
private fun TextBtn(text: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // Text button with a fixed 46dp height, matching ActionBtn so the card's action row lines up.
    Box(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .tap(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, vz(11.5, FontWeight.ExtraBold, color = fg), maxLines = 1) }
}

@Composable
private fun ActionBtn(iconRes: Int, tint: Color, onClick: () -> Unit) {
    // Icon-only button, 40dp wide and 46dp high, on the inner background.
    Box(
        modifier = Modifier
            .height(46.dp)
            .width(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.inner)
            .tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(iconRes, size = 15.dp, tint = tint)
    }
}

@Composable
internal fun Notice(text: String, fg: Color, bg: Color) {
    // Full-width rounded banner with caller-chosen text and background colors.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        T(text, vz(11.0, FontWeight.Bold, 19.0, fg))
    }
}

private val QTY_CHIPS = listOf(0.1, 0.5, 1.0, 2.0, 5.0)
private val AMT_CHIPS = listOf(100.0, 500.0, 1000.0, 5000.0, 10000.0)

// Replaces each "{key}" placeholder in s with its value.
private fun tpl(s: String, vararg pairs: Pair<String, String>): String {
    // Pairs are applied in order, so a value that contains a later placeholder is replaced too. A
    // key with no pair leaves its {key} text in place. Example: tpl("{n} x", "n" to "3") gives "3
    // x".
    var out = s
    for ((k, v) in pairs) out = out.replace("{$k}", v)
    return out
}

/** Short, clean percent: no decimals unless needed; empty when there is no positive finite value. */
private fun evtPctText(e: HoldingEvent): String {
    // The suggested percent takes precedence over the raw one. An event with neither gives an
    // empty string.
    val p = e.suggestedPercent ?: e.rawPercent ?: return ""
    if (!p.isFinite() || p <= 0) return ""
    // Whole values below 1e9 drop the decimals, and the cap keeps toLong well inside Long range.
    // Examples: 20.0 gives "20", 12.5 gives "12.5", and 12.34 is formatted to one decimal as
    // "12.3".
    return if (p == kotlin.math.floor(p) && p < 1e9) {
        Fa.d(p.toLong())
    } else {
        Fa.d("%.1f".format(java.util.Locale.US, p))
    }
}

// ---- Server-provided UI text (holding event). Each helper falls back to the
// bundled Persian when the value is absent or blank. ----
private fun evtOr(server: String?, fallback: String): String =
    if (server.isNullOrBlank()) fallback else server

/**
 * Looks up a button text in the event's server button map. The keys used in this file are other,
 * later, nothing, paid, sold, unknown, keep, confirm and preview.
 */
private fun evtBtnLabel(e: HoldingEvent, key: String, fallback: String): String =
    evtOr(e.text.buttons[key], fallback)

/**
 * Takes the label of the first field with a matching key in the option for this kind. The keys
 * used are newQty, cashOut and cashIn. A missing option, field or label falls back.
 */
private fun evtFieldLabel(e: HoldingEvent, kind: HoldingEventKind, key: String, fallback: String): String =
    evtOr(e.optionOf(kind)?.fields?.firstOrNull { it.key == key }?.label, fallback)

/**
 * Same lookup as evtFieldLabel, but for the field's hint text.
 */
private fun evtFieldHint(e: HoldingEvent, kind: HoldingEventKind, key: String, fallback: String): String =
    evtOr(e.optionOf(kind)?.fields?.firstOrNull { it.key == key }?.hint, fallback)

/** Bundled (title, desc) for each event option. */
private fun evtLocalOption(kind: HoldingEventKind): Pair<String, String> = when (kind) {
    // This when has no else branch, so every HoldingEventKind must be listed here for the file to
    // compile. These pairs are the fallbacks EvtOptions uses when the server sends no label or
    // hint.
    HoldingEventKind.CapitalIncrease ->
        "سهم جایزه گرفتم" to "تعداد سهمم بیشتر شد ولی پولی ندادم و پولی هم نگرفتم"
    HoldingEventKind.CashDividend ->
        "سود نقدی به حسابم واریز شد" to "تعداد سهمم عوض نشد، فقط پول به حسابم آمد"
    HoldingEventKind.Both ->
        "هم سهم جایزه گرفتم هم سود نقدی" to "هم تعداد سهمم بیشتر شد هم پول به حسابم آمد"
    HoldingEventKind.RightsPaid ->
        "حق تقدم را خریدم و پول واریز کردم" to "برای گرفتن سهم جدید، از حساب من پول رفت"
    HoldingEventKind.RightsSold ->
        "حق تقدمم فروخته شد و پول گرفتم" to "پولی ندادم، به جایش پول به حسابم آمد و تعداد سهمم عوض نشد"
}

/** Returns a Persian error message, or null if the input is valid. */
private fun evtValidate(
    e: HoldingEvent, kind: HoldingEventKind, qtyText: String, cashText: String, correct: Boolean,
): String? {
    // Quantity is checked before cash, so a kind that needs both reports the quantity error first.
    // Text such as "1,000" does not parse and counts as missing.
    if (kind.needsQuantity) {
        val q = qtyText.toDoubleOrNull()
        val must = tpl(
            "تعداد سهم جدید باید از {q0} بیشتر باشد.",
            "q0" to Fa.d(fmtQty(e.q0)),
        )
        // Rejects unparsable, infinite, NaN, zero and negative input.
        if (q == null || !q.isFinite() || q <= 0) return must
        // Outside correction mode, the new count must exceed the old one by more than 1e-9.
        // Example: with q0 = 1000, an input of 1000 is rejected and 1500 passes. With correct =
        // true, a value such as 900 passes.
        if (!correct && e.q0 > 0 && q <= e.q0 + 1e-9) return must
        // Upper bound of 21 times the old count. With q0 = 1000, 21000 passes and 25000 is
        // rejected. When q0 is zero, neither relative check applies.
        if (e.q0 > 0 && q > e.q0 * 21) {
            return "این تعداد بیش از حد بزرگ است. لطفا دوباره از برنامه کارگزاری‌تان بخوانید."
        }
    }
    if (kind.needsCash) {
        val c = cashText.toDoubleOrNull()
        // Cash must parse to a positive finite number.
        if (c == null || !c.isFinite() || c <= 0) return "مبلغ را وارد کنید (به تومان)."
        // Upper bound of 50 times the holding's cost. A cost of 2,000,000 allows up to
        // 100,000,000. The bound is skipped when the cost is zero.
        if (e.costToman > 0 && c > e.costToman * 50) {
            return "این مبلغ از کل ارزش این سهم بیشتر است. واحد این کادر تومان است."
        }
    }
    return null
}

/**
 * One event card: the body for the card kind and, when set, the error line.
 */
@Composable
internal fun HoldingEventCard(model: AppViewModel, event: HoldingEvent, color: Color) {
    // Focuses the event once per event id.
    val id = event.id
    // Keyed on the id, so focusHoldingEvent runs when the card first composes and again only when
    // a different event takes its place, not on each recomposition.
    LaunchedEffect(id) { model.focusHoldingEvent(event) }

    // Only New cards get the gold pair. Rights, Fix and None cards use amber.
    val gold = event.card == HoldingEventCardKind.New
    val cardShape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(if (gold) EvtGoldBg else EvtAmberBg)
            .border(1.dp, if (gold) EvtGoldBorder else EvtAmberBorder, cardShape)
            .padding(15.dp),
    ) {
        // A None card draws no body, but its frame and any error line still appear.
        when (event.card) {
            HoldingEventCardKind.New -> EvtNewBody(model, event, color)
            HoldingEventCardKind.Rights -> EvtRightsBody(model, event, color)
            HoldingEventCardKind.Fix -> EvtFixBody(model, event, color)
            HoldingEventCardKind.None -> {}
        }
        // The error line is shared by all card kinds and stays until the user taps it.
        val err = model.myHoldingEventError
        if (err != null) {
            Spacer(Modifier.height(11.dp))
            // Tapping the error line dismisses it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.redBgWeak)
                    .tap { model.dismissHoldingEventError() }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) { T(err, vz(11.0, FontWeight.Bold, 19.0, Pal.red)) }
        }
    }
}

@Composable
private fun EvtNewBody(model: AppViewModel, event: HoldingEvent, tint: Color) {
    // پیش‌فرض: حدس خودکار (افزایش سرمایه). با «نه، چیز دیگری بود» گزینه‌ها باز می‌شوند.
    val open = model.myHoldingEventOptionsOpen
    // While the options are closed, the kind is forced to CapitalIncrease whatever the model
    // holds. Once they are open, the model's kind is used and may be null, which hides the inputs
    // until an option is picked.
    val kind = if (open) model.myHoldingEventKind else HoldingEventKind.CapitalIncrease

    // ── ۱) متن رخداد (از سرور؛ خالی ⇒ قالب fallback) ──
    T(
        evtOr(
            event.text.title,
            tpl(
                "نماد {symbol} با قیمت جدید باز شد",
                "symbol" to event.symbol,
            ),
        ),
        vz(13.5, FontWeight.ExtraBold),
    )
    Spacer(Modifier.height(7.dp))
    T(
        evtOr(
            event.text.body,
            "این نماد چند روز بسته بود و حالا با قیمت کمتری باز شده. " +
                "معمولا یعنی شرکت افزایش سرمایه داده و تعداد سهم شما بیشتر شده. " +
                "تا وقتی تایید نکنید، سود و زیان این نماد را نشان نمی‌دهیم چون درست نیست.",
        ),
        vz(11.0, lineHeight = 20.0, color = Pal.body),
    )

    // ── ۲) در حالت خودکار: تحلیلِ حدس. در حالت آپشن‌ها: جایش گزینه‌ها می‌آید. ──
    if (!open) {
        // A server guess takes precedence. Otherwise one is built from evtPctText. When the
        // percent text is empty, no guess box is drawn.
        val g = event.text.guess ?: evtPctText(event).takeIf { it.isNotBlank() }
            ?.let { tpl("حدس ما: افزایش سرمایه {pct} درصد از نوع سهم جایزه", "pct" to it) }
        if (g != null) {
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(Pal.card).padding(horizontal = 11.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                T(g, vz(11.0, FontWeight.ExtraBold, lineHeight = 19.0, color = Pal.text))
            }
        }
    } else {
        Spacer(Modifier.height(12.dp))
        EvtOptions(model, event, tint)
    }

    // ── ۳) ورودی‌های کسر و پیش‌نمایش/تایید ──
    if (kind != null) {
        Spacer(Modifier.height(13.dp))
        EvtInputs(model, event, kind, tint)
        EvtPreviewAndConfirm(model, event, kind, false, tint)
    }

    Spacer(Modifier.height(11.dp))
    // ── ۴) دو دکمهٔ خودکار + ته‌ردیف ──
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The button that opens the options is offered only while they are closed. Every button
        // here is disabled while myHoldingEventBusy is true.
        if (!open) {
            EvtBtn(
                evtBtnLabel(event, "other", "نه، چیز دیگری بود"), Pal.card, Pal.body,
                Modifier.weight(1f), !model.myHoldingEventBusy,
                { model.setHoldingEventOptionsOpen(true) },
            )
        }
        // Snooze and reject call different view model actions. Both are disabled while busy.
        EvtBtn(
            evtBtnLabel(event, "later", "بعدا می‌گویم"), Pal.card, Pal.muted,
            Modifier.weight(1f), !model.myHoldingEventBusy,
            { model.snoozeHoldingEvent(event) },
        )
    }
    Spacer(Modifier.height(8.dp))
    EvtBtn(
        evtBtnLabel(event, "nothing", "هیچ اتفاقی نیفتاده"), Pal.card, Pal.muted2,
        Modifier.fillMaxWidth(), !model.myHoldingEventBusy,
        { model.rejectHoldingEvent(event) },
    )
}

// Draws the column of holding event option choices for one holding event.
// Without server-provided options, the default set of kinds is offered.
@Composable
private fun EvtOptions(model: AppViewModel, event: HoldingEvent, color: Color) {
    val kind = model.myHoldingEventKind
    val bus = model.myHoldingEventBusy
    // The server's option order is used when options are present. Otherwise all five kinds are
    // offered in a fixed order.
    val cards = if (event.options.isNotEmpty()) event.options.map { it.kind } else listOf(HoldingEventKind.CapitalIncrease, HoldingEventKind.CashDividend, HoldingEventKind.Both, HoldingEventKind.RightsPaid, HoldingEventKind.RightsSold)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        cards.forEach { k ->
            val fb = evtLocalOption(k)
            val opt = event.optionOf(k)
            val title = evtOr(opt?.label, fb.first)
            val hint = evtOr(opt?.hint, fb.second)
            // A row is marked selected when its kind equals the model's current kind. Options are
            // disabled while busy.
            val sel = kind == k
            val enabled = !bus
            // remember keeps one click lambda per model, event and kind, so recompositions hand
            // EvtOption the same instance.
            val onClick = remember(model, event, k) { { model.setHoldingEventKind(event, k) } }
            EvtOption(title, hint, sel, color, enabled, onClick)
        }
    }
}

// Body of a rights-issue holding event: title, explanation, the paid/sold choices,
// the inputs and preview for the chosen kind, and the snooze action.
@Composable
private fun EvtRightsBody(model: AppViewModel, event: HoldingEvent, color: Color) {
    // The chosen kind and busy flag come from the shared view model state, the same as for the New
    // card.
    val kind = model.myHoldingEventKind
    val busy = model.myHoldingEventBusy
    T(
        evtOr(event.text.title, tpl("افزایش سرمایه {symbol} از نوع حق تقدم بوده", "symbol" to event.symbol)),
        vz(13.5, FontWeight.ExtraBold),
    )
    Spacer(Modifier.height(7.dp))
    T(
        evtOr(
            event.text.body,
            tpl(
                "نماد {rightsSymbol} در بازار معامله شده. یعنی این افزایش سرمایه سهم جایزه نبوده و شما یا باید برایش پول واریز می‌کردید یا حق تقدمتان فروخته می‌شد. کدام یک برای شما اتفاق افتاد؟",
                "rightsSymbol" to (event.rights?.symbol ?: ""),
            ),
        ),
        vz(11.0, lineHeight = 20.0, color = Pal.body),
    )
    Spacer(Modifier.height(13.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        EvtChoice(
            label = evtBtnLabel(event, "paid", "پول واریز کردم"),
            selected = kind == HoldingEventKind.RightsPaid,
            color = color,
            enabled = !busy,
            onClick = { model.setHoldingEventKind(event, HoldingEventKind.RightsPaid) },
        )
        EvtChoice(
            label = evtBtnLabel(event, "sold", "پول واریز نکردم، حق تقدمم فروخته شد"),
            selected = kind == HoldingEventKind.RightsSold,
            color = color,
            enabled = !busy,
            onClick = { model.setHoldingEventKind(event, HoldingEventKind.RightsSold) },
        )
    }
    // The isRights check keeps a non-rights kind left in shared state from showing inputs on this
    // card.
    if (kind != null && kind.isRights) {
        Spacer(Modifier.height(13.dp))
        EvtInputs(model, event, kind, color)
        EvtPreviewAndConfirm(model, event, kind, false, color)
    }
    Spacer(Modifier.height(12.dp))
    // The selected argument doubles as EvtBtn's enabled flag, so this snooze button is disabled
    // while busy.
    EvtBtn(
        evtBtnLabel(event, "unknown", "هنوز هیچ کاری نکرده‌ام"),
        Pal.card,
        Pal.body,
        Modifier.fillMaxWidth(),
        selected = !busy,
        onClick = { model.snoozeHoldingEvent(event) },
    )
    Spacer(Modifier.height(7.dp))
    // Fallback note shown under the snooze button when the server sends no unknownNote.
    T(
        evtOr(
            event.text.unknownNote,
            "باشد. اگر تا چند هفته دیگر کاری نکنید، معمولا کارگزار خودش حق تقدم شما را می‌فروشد و پولش را به حسابتان می‌ریزد. هر وقت آن پول آمد، همین‌جا بگویید.",
        ),
        vz(10.0, lineHeight = 18.0, color = Pal.muted2),
    )
}

/**
 * Asks how a capital increase that was recorded as bonus shares was really settled,
 * now that it turned out to be rights: paid in, rights sold, or keep the recorded numbers.
 */
@Composable
private fun EvtFixBody(model: AppViewModel, event: HoldingEvent, vColor: Color) {
    // Same shared kind and busy state as the other card bodies.
    val kind = model.myHoldingEventKind
    val busy = model.myHoldingEventBusy
    T(
        evtOr(event.text.title, tpl("باید عدد {symbol} را اصلاح کنیم", "symbol" to event.symbol)),
        vz(13.5, FontWeight.ExtraBold)
    )
    Spacer(Modifier.height(7.dp))
    T(
        evtOr(event.text.body, tpl(
            "قبلا گفتید افزایش سرمایه {symbol} از نوع سهم جایزه بوده و ما بر همان اساس تعداد سهم و قیمت خریدتان را عوض کردیم. " +
                "حالا نماد {rightsSymbol} در بازار معامله شده، یعنی آن افزایش سرمایه حق تقدم بوده و ریاضی\u200cاش فرق دارد. " +
                "تا وقتی خودتان تایید نکنید، هیچ عددی را عوض نمی\u200cکنیم.",
            "symbol" to event.symbol, "rightsSymbol" to (event.rights?.symbol ?: "")
        )), vz(11.0, lineHeight = 20.0, color = Pal.body)
    )
    Spacer(Modifier.height(13.dp))
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        EvtChoice(evtBtnLabel(event, "paid", "درست است، پول واریز کرده بودم"),
            kind == HoldingEventKind.RightsPaid, vColor, !busy) {
            model.setHoldingEventKind(event, HoldingEventKind.RightsPaid)
        }
        EvtChoice(evtBtnLabel(event, "sold", "درست است، حق تقدمم فروخته شد"),
            kind == HoldingEventKind.RightsSold, vColor, !busy) {
            model.setHoldingEventKind(event, HoldingEventKind.RightsSold)
        }
    }
    // The inputs need a rights kind, the same check as EvtRightsBody.
    if (kind != null && kind.isRights) {
        Spacer(Modifier.height(13.dp))
        EvtInputs(model, event, kind, vColor)
        // correct = true lets the new count be at or below the old one in evtValidate. The flag is
        // also passed to the preview freshness check, the preview and the apply call.
        EvtPreviewAndConfirm(model, event, kind, true, vColor)
    }
    // keep the recorded numbers and dismiss
    Spacer(Modifier.height(12.dp))
    // Keeping the recorded numbers goes through dismissHoldingEventRights rather than the snooze
    // or reject used on the other cards.
    EvtBtn(evtBtnLabel(event, "keep", "نه، همان که ثبت کردم درست است"), Pal.card, Pal.muted, Modifier.fillMaxWidth(), !busy) { model.dismissHoldingEventRights(event) }
}

/** Quantity and/or cash inputs for a holding event, depending on what the kind needs. */
@Composable
private fun EvtInputs(model: AppViewModel, event: HoldingEvent, kind: HoldingEventKind, color: Color) {
    val busy = model.myHoldingEventBusy

    // The quantity hint falls back in steps: the field's own hint, then the server's checkBroker
    // text, then the bundled text.
    if (kind.needsQuantity) {
        FieldLabel(evtFieldLabel(event, kind, "newQty", "تعداد سهم شما الان در کارگزاری چند تاست؟"))
        InputBox(model.myHoldingEventQtyText, { model.setHoldingEventQtyText(it) }, enabled = !busy, numeric = true, color = color)
        Spacer(Modifier.height(6.dp))
        T(
            evtFieldHint(event, kind, "newQty", evtOr(event.text.checkBroker, "لطفا تعداد سهم را با برنامه کارگزاری خودتان مقایسه کنید. اگر فرق داشت، عدد درست را همین\u200cجا وارد کنید.")),
            vz(9.5, lineHeight = 17.0, color = Pal.muted2),
        )
    }

    if (kind.needsCash) {
        // The spacer separates the two inputs only when both are shown.
        if (kind.needsQuantity) Spacer(Modifier.height(12.dp))
        // Outgoing cash (for example a paid rights issue) reads the cashOut field texts, and
        // incoming cash reads cashIn. Both write to the same cash text in the model.
        val cashKey = if (kind.cashIsOutgoing) "cashOut" else "cashIn"
        val fallback = if (kind.cashIsOutgoing) "چند تومان از حساب شما رفت؟" else "چند تومان به حساب شما آمد؟"
        FieldLabel(evtFieldLabel(event, kind, cashKey, fallback))
        InputBox(model.myHoldingEventCashText, { model.setHoldingEventCashText(it) }, enabled = !busy, numeric = true, color = color)
        Spacer(Modifier.height(6.dp))
        T(
            evtFieldHint(event, kind, cashKey, evtOr(event.text.hintEstimate, "این عدد تخمین ماست. اگر با فیش کارگزاری\u200cتان نمی\u200cخواند، خودتان درستش کنید.")),
            vz(9.5, lineHeight = 17.0, color = Pal.muted2),
        )
    }
}

/** Shows the preview and validation error, then either the preview or the confirm button. */
@Composable
private fun EvtPreviewAndConfirm(
    model: AppViewModel,
    event: HoldingEvent,
    kind: HoldingEventKind,
    correct: Boolean,
    color: Color,
) {
    val busy = model.myHoldingEventBusy
    val qtyText = model.myHoldingEventQtyText
    val cashText = model.myHoldingEventCashText
    // Validation re-runs on every recomposition from the model's current texts. Nothing is stored
    // by this check.
    val error = evtValidate(event, kind, qtyText, cashText, correct)
    // When the model reports the stored preview as not fresh for this event, kind and mode, the
    // preview is neither shown nor used to offer confirm.
    val previewFresh = model.holdingEventPreviewFresh(event, kind, correct)
    val preview = model.myHoldingEventPreview
    val canPreview = previewFresh && preview != null
    // Confirm is offered only once a fresh server preview lists what it expects.
    val canConfirm = canPreview && preview!!.expect.isNotEmpty()

    if (canPreview) {
        Spacer(Modifier.height(12.dp))
        // canPreview already requires a non-null preview, which is what the !! here relies on.
        EvtPreviewBox(preview!!)
    }

    // Only show the validation error once the user has typed something.
    if (error != null && (qtyText.isNotBlank() || cashText.isNotBlank())) {
        Spacer(Modifier.height(9.dp))
        T(error, vz(10.0, FontWeight.Bold, 18.0, Pal.red))
    }

    Spacer(Modifier.height(12.dp))
    // The confirm button needs no validation error and no busy state, and it sends the same kind
    // and mode that were previewed.
    if (canConfirm) {
        EvtBtn(evtBtnLabel(event, "confirm", "درست است، اعمال کن"), color, Pal.ink, Modifier.fillMaxWidth(), !busy && error == null) {
            model.applyHoldingEvent(event, kind, correct)
        }
    } else {
        // Until a usable preview exists, this button requests one. Its colors and tap are switched
        // off while busy or while the input has an error.
        EvtBtn(
            evtBtnLabel(event, "preview", "ببین چه می\u200cشود"),
            if (error == null && !busy) color else Pal.chipOffBg,
            if (error == null && !busy) Pal.ink else Pal.muted2,
            Modifier.fillMaxWidth(),
            !busy && error == null,
        ) { model.previewHoldingEvent(event, kind, correct) }
    }
}

// Box that displays a holding event preview: its headline,
// quantity lines, notes, warning and kind label.
@Composable
private fun EvtPreviewBox(p: HoldingEventPreview) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        T("اگر تایید کنید، این می‌شود", vz(12.0, FontWeight.ExtraBold))
        // When the server sends no lines, a fallback line shows the old and new counts from q0 and
        // q1.
        if (p.lines.isEmpty()) {
            Spacer(Modifier.height(8.dp))
            T(tpl("تعداد سهم شما: {q0} به {q1}", "q0" to Fa.d(fmtQty(p.q0)), "q1" to Fa.d(fmtQty(p.q1))), vz(11.0, FontWeight.Bold, 19.0, Pal.text))
        } else p.lines.forEach { ln ->
            Spacer(Modifier.height(8.dp))
            T(ln, vz(11.0, FontWeight.Bold, 19.0, Pal.text))
        }
        // Notes, a non-blank warning in red, and a non-blank kind label follow the lines in that
        // order.
        p.notes.forEach { n -> Spacer(Modifier.height(8.dp)); T(n, vz(10.0, lineHeight = 18.0, color = Pal.muted2)) }
        p.warning?.takeIf { it.isNotBlank() }?.let { w -> Spacer(Modifier.height(8.dp)); T(w, vz(10.0, FontWeight.Bold, 18.0, Pal.red)) }
        if (p.kindLabel.isNotBlank()) { Spacer(Modifier.height(8.dp)); T(p.kindLabel, vz(10.0, lineHeight = 18.0, color = Pal.muted2)) }
    }
}

// Draws the card listing the holding events awaiting action, or a note when there are none.
@Composable
fun HoldingEventsList(model: AppViewModel) {
    // Lists the model's actionable events. Tapping a row opens that event, and the close button
    // toggles the whole list off.
    val events = model.myHoldingEventsActionable
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("رویدادهای بررسی‌نشده", style = vz(12.5, FontWeight.ExtraBold))
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.inner)
                    .tap(onClick = model::toggleHoldingEventsList),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ic.close, size = 13.dp, tint = Pal.muted)
            }
        }
        if (events.isEmpty()) {
            Spacer(Modifier.height(10.dp))
            T("رویداد بررسی‌نشده‌ای ندارید", style = vz(11.0, FontWeight.Bold, color = Pal.muted2))
        } else {
            events.forEach { e ->
                Spacer(Modifier.height(10.dp))
                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Pal.inner)
                        .tap { model.openHoldingEvent(e) }
                        .padding(horizontal = 11.dp, vertical = 10.dp),
                ) {
                    // Fallback titles match the defaults of the card bodies. New and None cards
                    // share the New title.
                    val fallback = when (e.card) {
                        HoldingEventCardKind.Rights -> tpl("افزایش سرمایه {symbol} از نوع حق تقدم بوده", "symbol" to e.symbol)
                        HoldingEventCardKind.Fix -> tpl("باید عدد {symbol} را اصلاح کنیم", "symbol" to e.symbol)
                        else -> tpl("نماد {symbol} با قیمت جدید باز شد", "symbol" to e.symbol)
                    }
                    T(
                        evtOr(e.text.title, fallback),
                        style = vz(11.0, FontWeight.ExtraBold, lineHeight = 19.0, color = Pal.text),
                    )
                    // The session text is shown only when it is not blank.
                    if (e.session.isNotBlank()) {
                        Spacer(Modifier.height(5.dp))
                        T(Fa.d(e.session), style = vz(9.5, FontWeight.Bold, color = Pal.muted2))
                    }
                }
            }
        }
    }
}

@Composable
private fun EvtBtn(
    label: String,
    color: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    // Shared event button. selected acts as the enabled flag: when false, the background switches
    // to the off color, the text turns muted and taps are ignored.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) color else Pal.chipOffBg)
            .tap(selected, onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(
            label,
            vz(11.5, FontWeight.ExtraBold, 19.0, if (selected) textColor else Pal.muted2),
        )
    }
}

@Composable
private fun EvtChoice(label: String, selected: Boolean, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Single choice row. The selected row is filled with the tint and switches to ink text; others
    // keep the card background with a plain border.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) color else Pal.card)
            .border(1.dp, if (selected) color else Pal.border, shape)
            .tap(enabled, onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        T(
            label,
            vz(
                11.5,
                FontWeight.ExtraBold,
                20.0,
                if (selected) Pal.ink else Pal.text,
            ),
        )
    }
}

@Composable
private fun EvtOption(title: String, subtitle: String, selected: Boolean, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Option row whose selection changes only the border color. Taps are ignored while disabled.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Pal.card)
            .border(1.dp, if (selected) color else Pal.border, shape)
            .tap(enabled, onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        T(title, vz(11.5, FontWeight.ExtraBold, 19.0, Pal.text))
        Spacer(Modifier.height(4.dp))
        T(subtitle, vz(9.5, lineHeight = 17.0, color = Pal.muted2))
    }
}

// The composable that draws one import entry: a tappable row with an icon,
// a title and a hint, followed by a chevron.

@Composable private fun ImportEntry(color: Color, onClick: () -> Unit) {
    // Import row with an icon, a title and a hint wrapped to two lines. The chevron marks it as
    // leading elsewhere.
    Row(                                    // tappable as a whole
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(Pal.inner)
            .tap(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(TgIcons.description, color, 20.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // tr receives a Persian text followed by an English one.
            T(tr("افزودن از اکسل سامانه دارا", "Add from the Dara Excel file"),
                vz(12.0, FontWeight.ExtraBold, color = Pal.text))
            Spacer(Modifier.height(2.dp))
            T(tr("همه سهم‌هایتان یک‌جا، بی تایپ تک‌تک نماد و تعداد",
                "All your shares at once, no typing each symbol and count"),
                vz(10.0, color = Pal.muted2), maxLines = 2)
        }
        Spacer(Modifier.width(6.dp))
        Icon(Ic.chevron, size = 14.dp, tint = Pal.muted)
    }
}
