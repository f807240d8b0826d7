package com.lanvinix.marketpulse.v6.promo

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.MenuHost
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.video.VideoPip

/** True when nothing else owns the screen: the chats tab at its root, with no
 *  sheet, lock, gate, player, menu or purchase in progress. */
fun isQuiet(vm: AppViewModel, nav: NavState?): Boolean =
    V6Ui.tab == "chats" &&
        (nav == null || nav.stack.isEmpty()) &&
        !vm.welcomeVoiceLocks &&
        !vm.popupShowing &&
        !vm.telegramNudgeShowing &&
        !vm.batchConfirmShowing &&
        vm.termsGate == null &&
        !vm.subscriptionsOpen &&
        !vm.lightboxOpen &&
        vm.manageRow == null &&
        vm.openPageId == null &&
        !vm.supportOpen &&
        !vm.telegramSheetOpen &&
        !vm.sheetOpen &&
        vm.notifyOffTarget == null &&
        vm.playingVideo == null &&
        vm.playingId == null &&
        !VideoPip.active &&
        MenuHost.stack.isEmpty() &&
        !vm.buyBusy &&
        !vm.awaitingFor(false) &&
        !vm.awaitingFor(true) &&
        vm.checkoutUrl == null

/**
 * Decides when the promo popup shows: the activity is resumed, the surface is
 * quiet ([isQuiet]), plans are loaded, sales are open (or the config allows
 * the popup while closed) and the store's cadence says it is due. After a
 * settle delay the popup is marked shown and displayed.
 */
@Composable
fun PromoPopupHost(vm: AppViewModel) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow
        .collectAsState()
    // Keyed on both flags, so the refresh reruns whenever login or subscription need changes. It
    // runs in the view model's scope, so it is not cancelled when this host leaves composition.
    LaunchedEffect(vm.loggedIn, vm.needsSubscription) { if (vm.loggedIn && vm.needsSubscription) PromoStore.refresh(ctx, vm.viewModelScope) }

    var showing by remember { mutableStateOf(false) }
    val promo = PromoStore.visible(vm, ctx)
    val quiet = isQuiet(vm, nav)
    // `!showing` keeps the effect below from re-arming while the sheet is up; once showing flips,
    // ready goes false on the next pass.
    val ready = !showing &&
        promo != null &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        quiet &&
        vm.plansLoaded &&
        (promo.config.popupWhenClosed || !promoSalesClosed(vm)) &&
        PromoStore.popupDue(promo)

    // Waits the configured first delay once every gate holds; any gate
    // dropping cancels the delay and re-arms it.
    LaunchedEffect(ready) {
        if (ready) {
            // Falls back to 8 seconds when the config gives no first delay; a firstDelaySec of 3
            // waits 3000 ms. Leaving composition or any gate turning false cancels the wait before
            // anything is recorded.
            delay(((promo?.config?.cadence?.firstDelaySec ?: 8)) * 1_000L)
            // Recorded as shown before it appears, so the cadence counts this showing even if the
            // sheet is later torn down without a dismiss or engage.
            PromoStore.markShown(ctx, vm.viewModelScope)
            showing = true
        }
    }

    // Once showing, the popup is reset as soon as the promo disappears or the
    // surface stops being quiet.
    if (!showing) return
    if (promo == null || !quiet) {
        // The reset is written from an effect rather than during composition. No dismissal is
        // recorded here; only the shown mark from the delay counts.
        LaunchedEffect(Unit) { showing = false }
        return
    }

    // Runs only after the slide-out animation ends, and records the dismissal for the cadence.
    fun close() {
        showing = false
        PromoStore.markDismissed(ctx, vm.viewModelScope)
    }
    fun openCta() {
        // Clearing `showing` before the push removes the sheet so it does not sit over the promo
        // route.
        showing = false
        PromoStore.markEngaged(ctx, vm.viewModelScope)
        nav.push(Route.Promo)
    }

    PromoPopup(model = vm, data = promo, onDismiss = ::close, onEngage = ::openCta)
}

@Composable
private fun PromoPopup(
    model: AppViewModel,
    data: PromoData,
    onDismiss: () -> Unit,
    onEngage: () -> Unit,
) {
    // Starts at 0, so the first frame has the sheet fully below its place and the backdrop clear.
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        shown.animateTo(1f, tween(280, easing = FastOutSlowInEasing))
    }
    val scope = rememberCoroutineScope()
    // Never reset: each exit callback sets `showing` false, which removes this sheet, and the next
    // showing starts with fresh state.
    var dismissing by remember { mutableStateOf(false) }
    // Any exit slides the sheet down before the callback fires. `dismissing`
    // keeps a second tap or back press from firing it twice.
    val close = { then: () -> Unit ->
        if (!dismissing) {
            dismissing = true
            scope.launch {
                shown.animateTo(0f, tween(280, easing = FastOutSlowInEasing))
                then()
            }
        }
    }
    val Main = data.main
    // Back closes the sheet.
    BackHandler { close(onDismiss) }
    // Tapping the backdrop closes the sheet.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = shown.value * 0.45f)).pointerInput(Unit) { detectTapGestures { close(onDismiss) } }) {
        // Bottom sheet that rises from the bottom edge; taps inside it do not
        // reach the backdrop.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .graphicsLayer { translationY = (1f - shown.value) * size.height }
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(TgC.bg)
                .pointerInput(Unit) { detectTapGestures { } }
                .navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, bottom = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                Modifier
                    .padding(top = 8.dp)
                    .size(width = 38.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Pal.grip),
            )
            // Chrome row: VIP pill + 40dp close button.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VipPill()
                // Takes all leftover width, pushing the close button to the trailing edge.
                Spacer(Modifier.weight(1f))
                CircleIconButton(
                    icon = TgIcons.close,
                    onClick = { close(onDismiss) },
                    tint = TgC.text2,
                    size = 40.dp,
                    contentDescription = tr("بستن", "Close"),
                )
            }
            ThemeTitle@ run {
                T(
                    promoTitle(data, "popupTitleName", "popupTitle"),
                    style = tg(18f, FontWeight.Bold, lineHeight = 26f).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Hero number: the main basket's return.
            T(
                PromoFormat.pctInText(Main.returnPct),
                style = tg(40f, FontWeight.ExtraBold, profitGreen, 50f),
                maxLines = 1,
            )
            // Optional caption under the hero number.
            heroCaption(data, Main)?.let { caption ->
                T(
                    caption,
                    style = tg(13f, color = TgC.text2, lineHeight = 19f).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Box(Modifier.height(10.dp))
            // Growth chart of the main basket's primary line.
            val primary = listOfNotNull(Main.primaryLine)
            PromoGrowthChart(
                basket = Main,
                lines = primary,
                names = { PromoText.lineName(data, it) },
                basketName = PromoText.basketLabel(Main.key),
                modifier = Modifier.fillMaxWidth().height(150.dp),
                showGrid = false,
                interactive = false,
                singleLineLabel = true,
            )
            // Fact chips under the chart.
            PromoFacts(d = data, b = Main, modifier = Modifier.padding(top = 6.dp))
            // At most one personal card, only when a segment line exists.
            segmentLines(model, data).firstOrNull()?.let { line ->
                PromoPersonalCard(lines = listOf(line), modifier = Modifier.padding(top = 10.dp))
            }
            Box(Modifier.height(14.dp))
            // CTA: closes the sheet, then engages.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(accent)
                    .press(onClick = { close(onEngage) })
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                TgIcon(TgIcons.workspacePremiumFill, Color.White, 20.dp)
                T(
                    PromoText.raw(data, "popupCta"),
                    style = tg(16f, FontWeight.Bold, Color.White),
                    maxLines = 1,
                )
            }
            // Disclaimer: small, muted, below the CTA.
            T(
                PromoText.raw(data, "disclaimer"),
                style = tg(11.5f, color = TgC.text3, lineHeight = 17f).copy(textAlign = TextAlign.Center),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )
        }
    }
}

/**
 * Fact chips for a basket: up to two companion line returns in primary order
 * (skipping the line the chart draws), the signal count when the server
 * shipped one, and up/session days as filler while fewer than three facts
 * exist. At most three chips are shown.
 */
@Composable
fun PromoFacts(
    d: PromoData,
    b: PromoBasket,
    modifier: Modifier = Modifier,
) {
    val facts = buildList {
        val primaryKind = b.primaryLine?.kind
        // Drops the charted kind first, then takes the first line of each remaining kind in
        // PRIMARY_ORDER; kinds with no line are skipped before the limit of two applies.
        PromoBasket.PRIMARY_ORDER
            .filter { it != primaryKind }
            .mapNotNull { kind -> b.lines.firstOrNull { it.kind == kind } }
            .take(2)
            .forEach { line ->
                val pct = PromoFormat.pctInText(line.pct)
                // `when` is used as a value, so it must cover every line kind; a new kind needs
                // its own fact key here.
                val fact = when (line.kind) {
                    PromoLineKind.Index -> PromoText.line(d, "factIndex", mapOf("index" to pct))
                    PromoLineKind.Dollar -> PromoText.line(d, "factDollar", mapOf("dollar" to pct))
                    PromoLineKind.Gold -> PromoText.line(d, "factGold", mapOf("gold" to pct))
                    PromoLineKind.Fixed -> PromoText.line(d, "factFixed", mapOf("fixed" to pct))
                }
                // A text lookup can return null, and that fact is then dropped without taking one
                // of the two line slots' places in the output.
                if (fact != null) add(fact)
            }
        // Signal count; absent means the chip is omitted.
        d.shared.signals30?.let { n ->
            PromoText.line(d, "factSignals", mapOf("signals" to n.toString()))?.let { add(it) }
        }
        // Days only as filler when the cloud would otherwise be
        // near-empty (and there are genuinely up sessions to show).
        if (size < 3 && b.up > 0 && b.sessions > 0) {
            PromoText.line(
                d,
                "factDays",
                mapOf("up" to b.up.toString(), "sessions" to b.sessions.toString()),
            )?.let { add(it) }
        }
    }
    // With no facts, nothing is laid out, so the top padding in `modifier` adds no gap.
    if (facts.isEmpty()) return
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Caps the row at three chips, whatever the list built above holds.
        facts.take(3).forEach { chip ->
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(TgC.groupBg)
                    .padding(horizontal = 9.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    chip,
                    style = tg(12f, FontWeight.Medium, TgC.text2),
                    maxLines = 1,
                )
            }
        }
    }
}
