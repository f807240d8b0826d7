/*
 * Builds a market summary screen from model.market. On entry it starts a market refresh, and it
 * shows an empty state while market is null. Once data is present it shows a lazy list with up to
 * two cards: index tiles and a retail money-flow card. Each card reads model.market again and
 * repeats the screen's null checks, so it returns without drawing when its fields are absent.
 * Colours and labels follow the sign of each value, and zero counts as positive.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Card
import com.lanvinix.marketpulse.ui.components.CardHeader
import com.lanvinix.marketpulse.ui.components.EmptyState
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

@Composable
fun MarketScreen(model: AppViewModel, modifier: Modifier = Modifier) {
    // Keyed on Unit, so the refresh starts once each time the screen enters composition, and later
    // recompositions do not restart it.
    LaunchedEffect(Unit) { model.refreshMarket() }
    // Copying the value into a local lets the null check smart-cast market to non-null for the
    // rest of the function.
    val market = model.market
    if (market == null) {
        EmptyState(
            title = "در حال دریافت داده بازار",
            subtitle = "شاخص کل، شاخص هم‌وزن و جریان پول حقیقی در حال دریافت از سرور است.",
            modifier = modifier
        )
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 130.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // These conditions match the guards inside each card, so the list never gets an item that
        // would draw nothing. The fixed keys give each card a stable identity in the lazy list.
        if (market.totalIndex != null || market.equalIndex != null) item(key = "indexes") { MarketIndexesCard(model) }
        if (market.netFlowB != null || market.retailValueB != null || market.buyPower != null) item(key = "flow") { RetailFlowCard(model) }
    }
}

@Composable
fun MarketIndexesCard(model: AppViewModel, modifier: Modifier = Modifier) {
    val market = model.market ?: return
    // The row appears if either index is present. The missing one still gets a tile that shows a
    // dash.
    if (market.totalIndex == null && market.equalIndex == null) return
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both tiles take weight 1f, so they split the row width equally.
        IndexCard("شاخص کل", market.totalIndex, market.totalIndexChange, Modifier.weight(1f))
        IndexCard("شاخص هم‌وزن", market.equalIndex, market.equalIndexChange, Modifier.weight(1f))
    }
}

@Composable
private fun IndexCard(title: String, value: Double?, change: Double?, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(20.dp)).background(Pal.card).border(1.dp, Pal.border, RoundedCornerShape(20.dp)).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        T(title, vz(11.0, FontWeight.Medium, color = Pal.muted2), maxLines = 1)
        Spacer(Modifier.height(6.dp))
        T(value?.let { Fa.grp(it) } ?: "—", vz(17.0, FontWeight.ExtraBold), maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // The text colour follows the sign of change when it is present and falls back to muted2
        // when change is null.
        T(change?.let { Fa.pc(it) } ?: "—", ltr(vz(11.5, FontWeight.Bold, color = change?.let { Pal.sign(it) } ?: Pal.muted2)))
    }
}

@Composable
fun RetailFlowCard(model: AppViewModel, modifier: Modifier = Modifier) {
    val market = model.market ?: return
    if (market.netFlowB == null && market.retailValueB == null && market.buyPower == null) return
    Card(modifier = modifier) {
        CardHeader("جریان پول حقیقی") { }
        market.netFlowB?.let { flow ->
            val isPositive = flow >= 0.0
            Spacer(Modifier.height(14.dp))
            T(if (isPositive) "ورود خالص پول حقیقی" else "خروج خالص پول حقیقی", vz(11.0, FontWeight.Medium, color = Pal.muted2))
            Spacer(Modifier.height(6.dp))
            // The absolute value is shown because the label and colour already carry the
            // direction. For example, -12.5 shows as 12.5 under the outflow label in red.
            T(Fa.grp(kotlin.math.abs(flow)) + " میلیارد تومان", vz(19.0, FontWeight.ExtraBold, color = if (isPositive) Pal.green else Pal.red), maxLines = 1)
        }
        // When only one stat is present, its box gets the whole row width, because it is the only
        // weighted child.
        if (market.retailValueB != null || market.buyPower != null) {
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                market.retailValueB?.let { StatBox("ارزش معاملات خرد", Fa.grp(it) + " میلیارد تومان", Modifier.weight(1f)) }
                // The sign picks both the label and the colour, and zero falls on the buyer side
                // in green.
                market.buyPower?.let { StatBox(if (it >= 0) "قدرت خریدار" else "قدرت فروشنده", Fa.dec1(it) + " برابر", Modifier.weight(1f), color = if (it >= 0) Pal.green else Pal.red) }
            }
        }
    }
}

/**
 * Draws a small title-over-value tile, and the value colour defaults to Pal.text.
 */
@Composable
private fun StatBox(title: String, value: String, modifier: Modifier = Modifier, color: androidx.compose.ui.graphics.Color = Pal.text) {
    Column(modifier = modifier.clip(RoundedCornerShape(14.dp)).background(Pal.inner).padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        T(title, vz(10.0, FontWeight.Medium, color = Pal.muted2), maxLines = 1)
        Spacer(Modifier.height(5.dp))
        T(value, vz(13.0, FontWeight.Bold, color = color), maxLines = 1)
    }
}
