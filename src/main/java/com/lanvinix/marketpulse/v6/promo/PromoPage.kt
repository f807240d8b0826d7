/*
 * Renders the promo sales screen, choosing one of three states: the activated message, a waiting
 * state, or the full sales content. PromoPage reads PromoStore.data directly during composition,
 * so whether that value is null decides between waiting and content. Content keeps the selected
 * basket, passes it down to Hero and ChartCard, and gets tab taps back through the onBasket
 * callback. The scrolling list sits behind a pinned buy bar, and the bar's measured height is fed
 * back into the list's bottom padding. Each section pulls its text from PromoText by key, and most
 * sections drop lines whose text is missing.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.delay

@Composable
fun PromoPage(model: AppViewModel) {
    val nav = LocalNav.current
    // This scope is tied to the page's composition and is used only to run the animated pop of
    // this page.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Fetch the promo config when the page opens and load the plans if they aren't loaded yet.
    LaunchedEffect(Unit) {
        // The fetch gets the view model's scope rather than the page's scope, and a view model
        // scope lives past this composable.
        PromoStore.refresh(ctx, model.viewModelScope)
        // LaunchedEffect(Unit) runs this block once each time the page enters composition, not on
        // every recomposition.
        if (!model.plansLoaded) model.retryPlans()
    }

    val data = PromoStore.data
    // A logged-in user who no longer needs a subscription sees the activated state instead of the sales page.
    val activated = model.loggedIn && !model.needsSubscription && model.feed != null

    Column(
        Modifier.fillMaxSize().background(TgC.groupBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(PromoText.raw(data, "pageTitle"), onBack = { nav.popAnimated(scope) })
        // The order of branches matters: activated is checked before data, so an active subscriber
        // never sees the waiting spinner even while the promo config is still missing.
        when {
            // The callback pops this page first and then pushes the signals chat, so the promo
            // page is not left on the back stack beneath the chat.
            activated -> ActivatedState(onOpenSignals = {
                nav.popAnimated(scope)
                NavBus.push(Route.Chat("signals"))
            })
            // The TopBar above still calls PromoText.raw with null data here, so the waiting state
            // keeps its title bar and back arrow.
            data == null -> WaitingState(onBack = { nav.popAnimated(scope) })
            else -> Content(model, data, Modifier.weight(1f))
        }
    }
}

/** The main sales page: scrollable body + a pinned buy bar with a fixed CTA. */
@Composable
private fun Content(model: AppViewModel, data: PromoData, modifier: Modifier) {
    // Selected basket tab; starts at the shared main key and falls back to the main basket.
    var activeKey by rememberSaveable { mutableStateOf(data.shared.main) }
    // If the saved key matches no basket, for example after a config change, data.main is shown
    // instead. activeKey keeps the stale value, so no tab looks picked until one is tapped.
    val basket = data.shared.baskets.firstOrNull { it.key == activeKey } ?: data.main

    // Both lists are rebuilt on every recomposition, and an empty list drops its whole section
    // below.
    val screens = segmentLines(model, data)
    val tiles = promoTiles(data, basket)

    // Measure the pinned buy bar and leave that much room at the bottom of the list.
    var buyBarHeight by remember { mutableIntStateOf(0) }
    // The height arrives in pixels and starts at 0, so the first frame pads only 16 dp. Example: a
    // 210 px bar at density 2.625 gives 80 dp, so the list's bottom padding becomes 96 dp.
    val navBottom = with(LocalDensity.current) { buyBarHeight.toDp() }

    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Each item has a stable key, so the sections keep their identity and state when the
        // optional tiles or personal items appear or disappear.
        androidx.compose.foundation.lazy.LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = navBottom + 16.dp),
        ) {
            item(key = "hero") { Hero(data, basket) }
            // The chart reports tab taps through this lambda. Writing activeKey recomposes
            // Content, which picks the new basket for both Hero and the chart.
            item(key = "chart") { ChartCard(data, basket, activeKey) { activeKey = it } }
            if (tiles.isNotEmpty()) item(key = "tiles") { TileGridItem(tiles) }
            if (screens.isNotEmpty()) item(key = "personal") { PersonalCardItem(screens) }
            item(key = "benefits") { Benefits(data) }
            item(key = "footer") { Footer(data) }
        }

        // Pinned buy bar — stays visible while scrolling; the price lines are hidden once the sale is closed.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { buyBarHeight = it.height }
                .shadow(
                    16.dp,
                    RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                    clip = false,
                )
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(TgC.bg)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When the sale closes, the price lines are dropped and the bar gets shorter.
            // onSizeChanged then reports the new height, which shrinks the list padding to match.
            if (!promoSalesClosed(model)) {
                PromoPriceLines(model, data)
            }
            // The buy button stays in the bar even when the sale is closed; only the price lines
            // are hidden.
            PromoBuyButton(model, PromoText.raw(data, "cta"))
        }
    }
}

// ── Sections ─────────────────────────────────────────────────────────

/** Cover: VIP pill, title, hero profit % and an optional caption. */
@Composable
internal fun Hero(data: PromoData, basket: PromoBasket) {
    // The padding before promoCard insets the card 12 dp from the screen edges, and the padding
    // after it spaces the content 18 dp inside the card.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)
            .promoCard().padding(horizontal = 18.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        VipPill()
        T(
            promoTitle(data, "heroTitleName", "heroTitle"),
            tg(19f, FontWeight.Bold, lineHeight = 27f).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth(),
        )
        // maxLines = 1 keeps the large percentage on a single line instead of wrapping at 44 sp.
        T(PromoFormat.pctInText(basket.returnPct), tg(44f, FontWeight.ExtraBold, profitGreen, 54f), maxLines = 1)
        // A null caption leaves no empty text slot, so the card ends at the percentage.
        heroCaption(data, basket)?.let {
            T(
                it, tg(13.5f, color = TgC.text2, lineHeight = 20f).copy(textAlign = TextAlign.Center),
                Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The growth chart with the basket tabs, the comparison and the chart note. */
@Composable
internal fun ChartCard(
    data: PromoData,
    basket: PromoBasket,
    activeKey: String,
    onBasket: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .promoCard().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Basket tabs, shown only when there is more than one basket.
        if (data.shared.baskets.size > 1) {
            // IntrinsicSize.Min, together with fillMaxHeight on each tab, makes every tab as tall
            // as the tallest one, even when a label is shorter.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The accent colour is read once and shared by every tab's background, label and
                // highlight.
                val c = accent
                data.shared.baskets.forEach { b ->
                    val picked = b.key == activeKey
                    // weight(1f) splits the row equally. With three baskets, each tab gets a third
                    // of the width left after two 6 dp gaps. Because the clip comes before press,
                    // the tap area follows the rounded shape.
                    Column(
                        Modifier.weight(1f).fillMaxHeight()
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (picked) c.copy(alpha = 0.14f) else TgC.groupBg)
                            .press { onBasket(b.key) }
                            .padding(horizontal = 6.dp, vertical = 7.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        T(
                            PromoText.basketShort(b.key),
                            tg(12.5f, if (picked) FontWeight.Bold else FontWeight.Medium,
                                if (picked) c else TgC.text2),
                            maxLines = 1,
                        )
                        T(
                            PromoFormat.pctInText(b.returnPct),
                            tg(13.5f, FontWeight.ExtraBold, profitGreen),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // The chart gets a fixed 240 dp height, so switching baskets does not change the card's
        // height.
        PromoGrowthChart(
            basket,
            basket.lines,
            { PromoText.lineName(data, it) },
            PromoText.basketLabel(basket.key),
            Modifier.fillMaxWidth().height(240.dp).padding(horizontal = 8.dp),
        )
        // The comparison is given the same basket as the chart, so both always describe the
        // selected basket.
        PromoCompare(data, basket, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        PromoText.line(data, "chartNote")?.let {
            T(it, tg(12f, color = TgC.text3, lineHeight = 18f),
                Modifier.padding(horizontal = 16.dp))
        }
    }
}

/** Benefit bullets — only the ones that have text. */
@Composable
internal fun Benefits(data: PromoData) {
    // Only these four fixed keys are read. mapNotNull drops the missing ones and keeps the rest in
    // order, so if only benefit2 and benefit4 have text, two bullets are shown.
    val items = listOf("benefit1", "benefit2", "benefit3", "benefit4")
        .mapNotNull { PromoText.line(data, it) }
    // Returning early means the composable emits nothing, so the whole card, including its title,
    // disappears rather than showing an empty frame.
    if (items.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .promoCard().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            T(PromoText.raw(data, "benefitsTitle"), tg(16f, FontWeight.Bold))
            VipPill()
        }
        items.forEach { line ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A 20 dp box with a 10 dp corner radius is a circle. The 2 dp top padding lines
                // the check up with the first text line.
                Box(
                    Modifier.padding(top = 2.dp).size(20.dp).clip(RoundedCornerShape(10.dp))
                        .background(profitGreen.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { TgIcon(TgIcons.check, profitGreen, 15.dp) }
                // weight(1f) gives the text the width left after the icon, so long benefits wrap
                // beside it rather than pushing past the edge.
                T(line, tg(14.5f, color = TgC.text, lineHeight = 22f), Modifier.weight(1f))
            }
        }
    }
}

/** Disclaimer and the optional source note. */
@Composable
internal fun Footer(data: PromoData) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The disclaimer always renders through PromoText.raw, while the source note below appears
        // only when it has text.
        T(
            PromoText.raw(data, "disclaimer"),
            tg(13f, FontWeight.Bold, TgC.text2, 20f).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth(),
        )
        PromoText.line(data, "sourceNote")?.let {
            T(
                it, tg(12f, color = TgC.text3, lineHeight = 18f).copy(textAlign = TextAlign.Center),
                Modifier.fillMaxWidth(),
            )
        }
    }
}

// ── States ───────────────────────────────────────────────────────────

/** Shown in place of the sales page once the subscription is active. */
@Composable
private fun ActivatedState(onOpenSignals: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        VSpace(24.dp)
        // A 72 dp box with a 36 dp corner radius gives a circular badge behind the check icon.
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(36.dp)).background(profitGreen.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { TgIcon(TgIcons.checkCircleFill, profitGreen, 44.dp) }
        T(
            tr("اشتراک VIP شما فعال است", "Your VIP subscription is active"),
            tg(20f, FontWeight.Bold).copy(textAlign = TextAlign.Center),
        )
        T(
            tr("از همین حالا هر خرید و فروش را در کانال سیگنال\u200cها می\u200cبینید.",
                "From now on you see every buy and sell in the signals channel."),
            tg(14.5f, color = TgC.text2, lineHeight = 22f).copy(textAlign = TextAlign.Center),
        )
        VSpace(8.dp)
        // The button just calls onOpenSignals; the navigation lives in PromoPage's callback.
        PrimaryButton(
            tr("رفتن به سیگنال\u200cها", "Open signals"), onClick = onOpenSignals, Modifier.fillMaxWidth(),
        )
    }
}

/** Shown while the promo config is loading; after 8 seconds it shows a not-available message with a back action. */
@Composable
private fun WaitingState(onBack: () -> Unit) {
    // This uses remember, not rememberSaveable, so the flag and its timer start over whenever this
    // state re-enters composition, including after a configuration change.
    var slow by remember { mutableStateOf(false) }
    // If data arrives before 8 seconds, WaitingState leaves composition and this effect is
    // cancelled, so slow never flips.
    LaunchedEffect(Unit) { delay(8_000); slow = true }
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        VSpace(40.dp)
        // For the first 8 seconds the page shows the spinner. After that, the message and a Back
        // action replace it, with no retry on this page.
        if (!slow) {
            CircularProgressIndicator(Modifier.size(34.dp), color = accent, strokeWidth = 3.dp)
            T(tr("در حال دریافت…", "Loading…"), tg(14f, color = TgC.text2))
        } else {
            T(
                tr(
                    "این صفحه فعلا در دسترس نیست. کمی بعد دوباره امتحان کنید.",
                    "This page is not available right now. Please try again later.",
                ),
                tg(14.5f, color = TgC.text2, lineHeight = 22f).copy(textAlign = TextAlign.Center),
            )
            // The padding comes after press, so the whole padded pill is the tap area, clipped to
            // the rounded 18 dp shape.
            T(
                tr("برگشت", "Back"),
                tg(15f, FontWeight.Bold, accent),
                Modifier.clip(RoundedCornerShape(18.dp)).press(onClick = onBack).padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
