package com.lanvinix.marketpulse.v6.promo

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.LockedScreen
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg

import kotlin.math.roundToInt

/**
 * The locked paywall with the promo card above it. Reads [PromoStore]; falls
 * back to the plain [LockedScreen] when there's no visible promo or the
 * portfolio card is turned off. Tapping the card opens the promo route.
 */
@Composable
internal fun PromoLockedScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Refresh the promo while a logged-in user still needs a subscription.
    LaunchedEffect(vm.loggedIn, vm.needsSubscription) {
        // Launched in viewModelScope, so a refresh in flight is not cancelled when this screen
        // leaves composition.
        if (vm.loggedIn && vm.needsSubscription) PromoStore.refresh(context, vm.viewModelScope)
    }
    // A refresh while this locked paywall is shown re-fetches the promo too.
    LaunchedEffect(vm.refreshing) {
        if (vm.refreshing && vm.loggedIn && vm.needsSubscription) {
            PromoStore.refresh(context, vm.viewModelScope, true)
        }
    }

    val data = PromoStore.visible(vm, context)
    // Without a visible promo, or with the portfolio card disabled, only the plain paywall is
    // shown and nothing below runs.
    if (data == null || !data.config.portfolioCard) {
        LockedScreen(vm, modifier)
        return
    }
    // The promo card pins at the top; the paywall list scrolls UP behind it and
    // collapses it.
    CollapsingTop(
        header = { CompositionLocalProvider(LocalLayoutDirection provides L.direction) { PortfolioPromoCard(vm, data) } },
        body = { LockedScreen(vm, Modifier.fillMaxSize()) },
        modifier = modifier,
    )
}

/**
 * The promo card — every visible string goes through [PromoText]. Tapping the
 * card marks the promo as engaged and opens the full promo screen.
 */
@Composable
private fun PortfolioPromoCard(vm: AppViewModel, data: PromoData) {
    val context = LocalContext.current
    val main = data.main
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 14.dp, end = 14.dp)
            .promoCard()
            .press(onClick = {
                PromoStore.markEngaged(context, vm.viewModelScope)
                NavBus.push(Route.Promo)
            })
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // ── Top row: badge · "more" affordance ──
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            VipPill()
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(PromoText.raw(data, "cardMore"), tg(13f, FontWeight.Bold, accent), maxLines = 1)
                TgIcon(
                    if (L.isFa) TgIcons.chevronLeft else TgIcons.chevronRight,
                    accent, 18.dp,
                )
            }
        }
        // ── Title + supporting line on the start, the return hero at the end ──
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                T(PromoText.raw(data, "cardTitle"), tg(16f, FontWeight.Bold), maxLines = 2)
                heroCaption(data, main)?.let {
                    T(it, tg(12f, color = TgC.text2, lineHeight = 17f), maxLines = 2)
                }
            }
            T(
                PromoFormat.pctInText(main.returnPct),
                tg(30f, FontWeight.ExtraBold, profitGreen, lineHeight = 38f),
                maxLines = 1,
            )
        }
        // ── hero curve ──
        PromoGrowthChart(
            main,
            listOfNotNull(main.primaryLine),
            { key -> PromoText.lineName(data, key) },
            PromoText.basketLabel(main.key),
            Modifier.fillMaxWidth().height(128.dp),
            false,
            false,
            true,
        )
        // ── offer facts ──
        PromoFacts(data, main)
        // ── CTA, shown only while sales are open ──
        if (!promoSalesClosed(vm)) {
            Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                PromoBuyButton(vm, PromoText.raw(data, "cta"), portfolio = true)
            }
        }
        // ── disclaimer ──
        T(
            PromoText.raw(data, "disclaimer"),
            tg(11f, color = TgC.text3, lineHeight = 16f).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth().padding(top = 4.dp),
        )
    }
}

/**
 * Two regions:
 *  - [header] — measured at its full height and translated up by the current
 *    collapse offset (clipped), and a drag source for the whole region;
 *  - [body]   — placed right below the header at the full available height;
 *    upward scrolls first collapse the header, downward leftovers expand it.
 * The header stays composed; it is only translated out of view.
 */
@Composable
private fun CollapsingTop(
    header: @Composable () -> Unit,
    body: @Composable () -> Unit,
    modifier: Modifier,
) {
    // A plain array rather than Compose state, so writing it during measure triggers no
    // recomposition or relayout, while the scroll callbacks still read the latest height.
    val topH = remember { intArrayOf(0) } // header height, written during measure
    var offset by remember { mutableFloatStateOf(0f) } // 0 = expanded … -topH = collapsed
    val scrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only upward (negative y) scrolls are taken here. Until the header has been
                // measured, everything passes through to the body.
                if (available.y >= 0f || topH[0] == 0) return Offset.Zero
                // Clamped to [-topH, 0]. With topH 300, offset -100 and available -250, new is
                // -300 and consumed -200; the remaining -50 goes on to scroll the body.
                val new = (offset + available.y).coerceIn(-topH[0].toFloat(), 0f)
                val consumed = new - offset
                offset = new
                return Offset(0f, consumed)
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only downward movement the body left unconsumed, meaning it is already at its
                // top, expands the header. An already expanded header passes it on.
                if (available.y <= 0f || offset >= 0f) return Offset.Zero
                // With topH 300, offset -300 and 120 left over, new is -180 and the header is 120
                // px back in view.
                val new = (offset + available.y).coerceIn(-topH[0].toFloat(), 0f)
                val used = new - offset
                offset = new
                return Offset(0f, used)
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // A downward fling the body did not use while the header is partly hidden eases it
                // fully open over 220 ms. All remaining velocity is reported consumed so nothing
                // else reacts to it.
                if (available.y > 0f && offset < 0f) {
                    animate(offset, 0f, animationSpec = tween(220)) { v, _ -> offset = v }
                    return available
                }
                return Velocity.Zero
            }
        }
    }
    // A scroller for the header: reports every drag to the parent nested-scroll
    // connection but consumes nothing, so drags on the card collapse it too.
    val headerScroller = rememberScrollableState { 0f }

    Layout(
        content = {
            Box(Modifier.scrollable(headerScroller, Orientation.Vertical)) { header() }
            Box { body() }
        },
        modifier = modifier.nestedScroll(scrollConnection).clipToBounds(),
    ) { measurables, constraints ->
        val h = measurables[0].measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
        topH[0] = h.height
        // Re-clamped because the header may have shrunk since offset was last written. An offset
        // of -300 with a new height of 200 places it at -200.
        val off = offset.roundToInt().coerceIn(-h.height, 0)
        // The body gets the full available height, not that height minus the header, so it keeps
        // its size as the header collapses. The part pushed below the bottom edge is cut off by
        // clipToBounds. Under unbounded height it falls back to the header's height.
        val bodyH = (if (constraints.hasBoundedHeight) constraints.maxHeight else h.height)
        val b = measurables[1].measure(constraints.copy(minHeight = bodyH, maxHeight = bodyH))
        layout(constraints.maxWidth, bodyH) {
            h.placeRelative(0, off)
            // The body starts at the header's visible bottom edge and reaches y = 0 once the
            // header is fully collapsed.
            b.placeRelative(0, h.height + off)
        }
    }
}
