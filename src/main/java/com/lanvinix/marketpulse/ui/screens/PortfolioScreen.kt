/*
 * Builds the portfolio tab from view-model state: it reads the basket in view, holdings, closed
 * trades and summaries, starts the one-time loads, and stacks keyed cards in a lazy column.
 * BasketPickerCard writes the chosen basket back through selectViewBasket, which changes what the
 * view model reports as in view for every card. ClosedCard turns the closed rows into a plan
 * (visible rows, hidden rows, a kind per row) and draws it with an expand toggle. basketEmptyText
 * picks the empty-state sentence from four flags.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Card
import com.lanvinix.marketpulse.ui.components.CardHeader
import com.lanvinix.marketpulse.ui.components.Pill
import com.lanvinix.marketpulse.ui.components.SegmentButton
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.portfolio.ClosedRowKind
import com.lanvinix.marketpulse.v6.portfolio.ClosedCaption
import com.lanvinix.marketpulse.v6.portfolio.ClosedMoreRow
import com.lanvinix.marketpulse.v6.portfolio.ClosedRowDivider
import com.lanvinix.marketpulse.v6.portfolio.closedPillText
import com.lanvinix.marketpulse.v6.portfolio.closedRowLine
import com.lanvinix.marketpulse.v6.portfolio.planClosed

/**
 * Portfolio tab: basket picker, capital, holdings, today's summary and closed positions
 * of the basket currently in view.
 */
@Composable
fun PortfolioScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // These values are read once per composition and handed down, so every card sees the same
    // snapshot of the view model.
    val basket = vm.viewBasket
    val holdingsInView = vm.holdingsInView
    val closed = vm.closedInView
    val holdings = vm.holdings
    val closedTrades = vm.closedTrades
    val freeSummary = vm.freeSummary
    val breakdown = vm.summaryInView
    val basketsLoaded = vm.basketsLoaded
    // With baskets not yet loaded, basketScoped is true whatever basketsHaveCapital says; once
    // loaded it simply follows basketsHaveCapital.
    val basketsHaveCapital = vm.basketsHaveCapital
    // Until the baskets are known, stay scoped to the basket in view.
    val basketScoped = basketsHaveCapital || !basketsLoaded

    // The auto-refresh composable is called on every composition of this screen, ahead of the
    // one-time loads below.
    PortfolioTodayAutoRefresh(vm)
    // A LaunchedEffect keyed on Unit runs once when the screen enters composition, not on each
    // recomposition. The three loads are separate effects, so each runs in its own coroutine and
    // none waits for another.
    LaunchedEffect(Unit) { vm.loadCapital() }
    LaunchedEffect(Unit) { vm.loadBaskets() }
    LaunchedEffect(Unit) { vm.loadPriceBasis() }
    // Refresh market data whenever the feed gains or loses items.
    val feedTick = vm.feed?.items?.size
    LaunchedEffect(feedTick) { vm.refreshMarket() }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Every item has a fixed key, so the optional picker and invite items can appear or vanish
        // without the items below losing their remembered state.
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 130.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The caller's basketsHaveCapital is passed as chosen, which only changes the wording
            // inside the picker.
            if (vm.basketPickerVisible) item(key = "basket-picker") { BasketPickerCard(vm, basketsHaveCapital) }
            if (vm.basketInviteVisible) item(key = "basket-invite") { BasketInviteCard(vm) }
            item(key = "slot:portfolio.top") { SlotStrip("slot:portfolio.top", vm) }
            item(key = "capital") { CapitalCard(vm, basket) }
            item(key = "slot:portfolio.beforeHoldings") { SlotStrip("slot:portfolio.beforeHoldings", vm) }
            item(key = "holdings-new") {
                // The holdings section gets both the full holdings and the in-view subset, plus
                // the flags it needs to decide between a basket-scoped and an all-baskets view.
                HoldingsSection(basketScoped, basket, breakdown, basketsHaveCapital, holdings, vm, basketsLoaded, holdingsInView)
            }
            item(key = "slot:portfolio.beforeToday") { SlotStrip("slot:portfolio.beforeToday", vm) }
            item(key = "today-head") { TodayHead(vm) }
            item(key = "today-card") { TodayCard(freeSummary, basket, breakdown) }
            item(key = "today-chart") { AlphaHistoryChart(vm) }
            item(key = "today-foot") { TodayFoot(freeSummary) }
            // Closed rows of the basket in view win over the empty card. The plan is given open
            // holdings as well as closed trades, so it can match a closed row to a position that
            // is still partly open.
            if (closed.isNotEmpty()) {
                item(key = "closed") { ClosedCard(closed, holdings + closedTrades) }
            } else if (closedTrades.isNotEmpty()) {
                // Closed trades exist, but none belong to the basket in view.
                item(key = "closed-empty") { ClosedEmptyCard(basket) }
            }
        }
    }
}

/** Empty-state text for a basket that has no open positions. */
internal fun basketEmptyText(
    basketLabel: String,
    chosen: Boolean,
    othersExist: Boolean,
    canSwitch: Boolean,
    known: Boolean,
): String =
    when {
        // The first branch that matches wins. For example, othersExist=true and known=false gives
        // this sentence whatever chosen and canSwitch are, and othersExist=false always falls
        // through to the general sentence at the end.
        othersExist && !known -> "در سبد $basketLabel الان موقعیت بازی نیست."
        othersExist && chosen && canSwitch -> "در سبد $basketLabel الان موقعیت بازی نیست. از بالای صفحه می‌توانید سبدهای دیگرتان را ببینید."
        othersExist && chosen -> "در سبد $basketLabel الان موقعیت بازی نیست. سبدهای دیگر جزو سبدی که انتخاب کرده‌اید نیستند."
        othersExist -> "در سبد $basketLabel الان موقعیت بازی نیست. از بالای صفحه می‌توانید سبد دیگری را ببینید."
        else ->
            "هر نمادی که در پورتفوی سایت «خرید» شود این‌جا با سود و زیان زنده دیده می‌شود."
    }

/**
 * The title and the caption below the segments both switch wording on chosen. The segments are the
 * same in either case.
 */
@Composable
internal fun BasketPickerCard(vm: AppViewModel, chosen: Boolean) {
    Card(pad = 14.dp) {
        T(
            if (chosen) "کدام سبد را می‌بینید" else "کدام سبد را ببینید",
            vz(11.5, weight = FontWeight.Bold, color = Pal.muted),
        )
        Spacer(Modifier.height(9.dp))
        // One equally weighted segment per basket.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each basket gets one segment, and a segment shows as selected when its basket equals
            // viewBasket. Tapping it only calls selectViewBasket; the redraw comes from the view
            // model's state.
            vm.myBaskets.forEach { basket ->
                SegmentButton(basket.label, vm.viewBasket == basket, Modifier.weight(1f)) {
                    vm.selectViewBasket(basket)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        T(
            if (chosen) {
                "هر عددی که پایین‌تر می‌بینید — سود و زیان، ارزش، نمادها و کارنامه — مال همین سبد است."
            } else {
                "هنوز برای هیچ سبدی سرمایه وارد نکرده‌اید، پس فعلا هر سه سبد را می‌توانید ببینید."
            },
            vz(10.5, lineHeight = 18.0, color = Pal.muted2),
        )
    }
}

@Composable
internal fun ClosedCard(closed: List<FeedItem>, feedRows: List<FeedItem>) {
    Card(pad = 16.dp) {
        CardHeader("موقعیت‌های بسته‌شده") {
            // The header count is every closed row passed in, including the rows the plan hides
            // until the card is expanded.
            T(Fa.grp(closed.size.toDouble()), vz(11.0, color = Pal.muted2))
        }
        Spacer(Modifier.height(6.dp))
        // The expanded flag lives inside this card's keyed list item, so it survives scrolling and
        // configuration changes but starts collapsed on a fresh screen.
        var expanded by rememberSaveable { mutableStateOf(false) }
        // The plan is recomputed on every recomposition of the card, not remembered.
        val closedPlan = planClosed(closed, feedRows)
        // When expanded, the hidden rows are appended after the visible ones, so the visible order
        // stays unchanged at the top.
        val shown = if (expanded) closedPlan.visible + closedPlan.hidden else closedPlan.visible
        ClosedCaption(closedPlan)
        shown.forEachIndexed { i, r ->
            val pct = r.realizedPercent
            val rowKind = closedPlan.kindOf(r)
            // Only OpenPartial rows get full opacity and the red pill; every other kind is dimmed
            // and uses the neutral pill colours.
            val openPartial = rowKind == ClosedRowKind.OpenPartial
            // Rows that are fully closed are dimmed; a still-open remainder stays at full opacity.
            Row(
                Modifier.fillMaxWidth().alpha(if (openPartial) 1f else 0.45f)
                    .padding(vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        T(
                            r.symbol,
                            vz(13.0, weight = FontWeight.Bold),
                            Modifier.weight(1f),
                            maxLines = 1,
                        )
                        Pill(
                            closedPillText(rowKind),
                            color = if (openPartial) Pal.red else Pal.pillFg,
                            bg = if (openPartial) Pal.redBg else Pal.pill,
                            size = 9.5,
                            hPad = 7.dp,
                            vPad = 3.dp,
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                    // A missing buy or sell price is formatted as zero rather than hiding the
                    // line.
                    T(
                        "خرید ${Fa.grp(r.buyPriceRial ?: 0.0)} • فروش ${Fa.grp(r.sellPriceRial ?: 0.0)} ریال",
                        vz(10.5, color = Pal.muted2),
                        null,
                        maxLines = 1,
                    )
                    // A null line from closedRowLine drops both the text and its spacer, so those
                    // rows are shorter.
                    val lineText = closedRowLine(rowKind, r)
                    if (lineText != null) {
                        Spacer(Modifier.height(3.dp))
                        T(
                            lineText,
                            vz(10.0, weight = FontWeight.Bold, color = if (openPartial) Pal.pillFg else Pal.muted3),
                            null,
                            maxLines = 1,
                        )
                    }
                    val dBuy = Jalali.dayStampOfIso(r.buyDate)
                    // The sell date uses actionAt, and falls back to createdAt only when actionAt
                    // is null. The date lines below show only if the day stamp is not empty.
                    val dSell = Jalali.dayStampOfIso(r.actionAt ?: r.createdAt)
                    if (dBuy.isNotEmpty()) {
                        Spacer(Modifier.height(3.dp))
                        T(
                            "تاریخ خرید: $dBuy",
                            vz(10.0, weight = FontWeight.Medium, color = Pal.muted3),
                            null,
                            maxLines = 1,
                        )
                    }
                    if (dSell.isNotEmpty()) {
                        Spacer(Modifier.height(3.dp))
                        T(
                            "تاریخ فروش: $dSell",
                            vz(10.0, weight = FontWeight.Medium, color = Pal.muted3),
                            null,
                            maxLines = 1,
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    T(
                        pct?.let { Fa.pc(it) } ?: "—",
                        vz(13.0, weight = FontWeight.Bold, color = pct?.let { Pal.sign(it) } ?: Pal.muted2).ltr(),
                    )
                    // Rows without a realized amount show only the percent, with no money figure
                    // and no unit label.
                    r.realizedToman?.let {
                        Spacer(Modifier.height(2.dp))
                        T(Fa.signedMoney(it), vz(10.0, weight = FontWeight.Bold, color = Pal.sign(it)).ltr(), maxLines = 1)
                        T("تومان مدیر", vz(9.0, weight = FontWeight.Bold, color = Pal.muted2), maxLines = 1)
                    }
                }
            }
            // Dividers go only between neighbours, never after the last shown row. Each divider is
            // told whether the row and the one after it are the same position.
            if (i != shown.lastIndex) ClosedRowDivider(closedPlan.samePosition(r, shown[i + 1]))
        }
        val hiddenInfo = closedPlan.hidden
        // The more-row gets the count of hidden rows and flips expanded on each tap, which
        // recomposes the card with the longer or shorter list.
        ClosedMoreRow(hiddenInfo.size, expanded) { expanded = !expanded }
    }
}
