package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.net.MyHoldingsSummary
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

// Fills the portfolio's lazy list: top slot, event card, summary, banners, then open and closed holdings.
private fun LazyListScope.buildMyPortfolioItems(
    model: AppViewModel,
    holdings: List<MyHolding>,
    now: Long,
    summary: MyHoldingsSummary,
    summaryState: State<Boolean>,
) {
    item(key = "slot:myportfolio.top") { MyPortfolioTopSlot(model) }
    model.myHoldingEventCard?.let { event ->
        item { HoldingEventCard(model, event, now) }
    }
    item(key = "my-summary") { MyHoldingsSummaryCard(summary, model, now, summaryState) }
    if (model.myHoldingEventsListOpen) {
        item { HoldingEventsList(model) }
    }
    // The locked banner wins over the stale one. A null market or null sessionIsToday shows
    // neither, since only an explicit false counts as stale.
    if (model.myHoldingsMarket?.pricesLocked == true) {
        item { PricesLockedBanner(model) }
    } else if (model.myHoldingsMarket?.sessionIsToday == false && holdings.isNotEmpty()) {
        // Prices come from an earlier session: show its date.
        val sessionDate = model.myHoldingsMarket?.sessionDate ?: ""
        item { StaleSessionBanner(sessionDate) }
    }
    model.myHoldingsError?.let { error ->
        item { MyHoldingsErrorCard(model, error) }
    }
    // An empty list shows the empty card in place of both sections, and no stale banner.
    if (holdings.isEmpty()) {
        item { MyHoldingsEmpty(model) }
    } else {
        // Partition keeps the input order within each group; open holdings always come before
        // closed ones.
        val (openHoldings, closedHoldings) = holdings.partition { !it.closed }
        // Keys share one list with the closed rows and the fixed keys, so holding ids must be
        // unique across both groups; Compose rejects duplicate keys.
        items(openHoldings, key = { it.id }) { holding -> MyHoldingRow(holding, model, now) }
        // The header appears only when at least one holding is closed, so it never reads zero.
        if (closedHoldings.isNotEmpty()) {
            item(key = "closed-head") { ClosedSectionHeader(closedHoldings.size) }
            items(closedHoldings, key = { it.id }) { holding -> MyHoldingRow(holding, model, now) }
        }
    }
}

// Header above the closed holdings: a labelled pill with the count, followed by a divider line.
@Composable
private fun ClosedSectionHeader(count: Int) {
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
            T(
                "(" + Fa.d(count) + ")",
                vz(11.5, FontWeight.Bold, color = Pal.muted2),
                maxLines = 1,
            )
        }
        // Weight gives the divider all width left after the pill, so the line always reaches the
        // row's end.
        Box(Modifier.weight(1f).height(1.dp).background(Pal.line))
    }
}
