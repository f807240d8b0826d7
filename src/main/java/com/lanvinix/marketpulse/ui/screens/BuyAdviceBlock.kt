package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.net.ItemStatus
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.BuyAdvice
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.MyHoldingPrefill
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/**
 * Buy-signal advice: tells the user what to do for a bought item. Nothing is shown for other
 * statuses or when the advice is [BuyAdvice.None].
 */
@Composable
fun BuyAdviceBlock(vm: AppViewModel, item: FeedItem) {
    // Advice only applies to bought items.
    if (item.status != ItemStatus.Bought) return
    // The context is read here only so SeenStore can look up the row's done key.
    val ctx = LocalContext.current
    // The advice depends on whether this item's signal row is marked done in SeenStore and on
    // whether the user's holdings have loaded yet.
    val advice = vm.buyAdviceFor(
        item,
        SeenStore.isDone(ctx, FeedRow.Signal(item).doneKey),
        vm.myHoldingsLoaded,
    )
    // Returning before the spacer leaves no gap in the layout when there is no advice to show.
    if (advice is BuyAdvice.None) return

    Spacer(Modifier.height(7.dp))
    when (advice) {
        is BuyAdvice.Shares -> AdviceBoxGreen {
            // The headline turns green only when the advice is an order. Otherwise it uses the
            // normal text colour.
            T(BuyAdviceText.headline(advice),
                vz(12.0, FontWeight.ExtraBold,
                    color = if (advice.order) Pal.green else Pal.text),
                maxLines = 2)
            Spacer(Modifier.height(3.dp))
            T(BuyAdviceText.amount(advice),
                vz(10.5, FontWeight.Bold, lineHeight = 17.0, color = Pal.body), maxLines = 2)
            Spacer(Modifier.height(3.dp))
            T(BuyAdviceText.basis(advice),
                vz(9.5, color = Pal.muted2), maxLines = 2)
        }
        is BuyAdvice.NoPrice -> AdviceBoxGreen {
            // This uses the same headline colouring rule as Shares, but a note replaces the amount
            // and basis lines when no price is available.
            T(BuyAdviceText.headline(advice),
                vz(12.0, FontWeight.ExtraBold,
                    color = if (advice.order) Pal.green else Pal.text),
                maxLines = 2)
            Spacer(Modifier.height(3.dp))
            T(BuyAdviceText.noPriceNote(),
                vz(9.5, color = Pal.muted2), maxLines = 2)
        }
        // The CTA opens the basket settings (or the capital editor when no basket applies).
        is BuyAdvice.TooSmall -> OutlineAdviceBox(onClick = { openCapitalFor(vm, advice.basket) }) {
            T(BuyAdviceText.tooSmallTitle(),
                vz(10.5, FontWeight.Bold, color = Pal.body), maxLines = 3)
            Spacer(Modifier.height(3.dp))
            T(BuyAdviceText.tooSmallNote(advice),
                vz(10.5, lineHeight = 17.0, color = Pal.muted2), maxLines = 2)
        }
        // Same routing as TooSmall: basket settings, or the capital editor when no basket applies.
        is BuyAdvice.NeedCapital -> OutlineAdviceBox(onClick = { openCapitalFor(vm, advice.basket) }) {
            T(BuyAdviceText.needCapitalInvite(advice),
                vz(10.5, FontWeight.Bold, color = Pal.body), maxLines = 3)
            Spacer(Modifier.height(3.dp))
            T(BuyAdviceText.needCapitalNote(advice),
                vz(10.5, lineHeight = 17.0, color = Pal.muted2), maxLines = 3)
        }
        // This branch is never reached because None returns above. The trailing warning and
        // register invite then apply to every other advice kind.
        BuyAdvice.None -> Unit
    }
    // Warn when the buy is above the range.
    if (advice.aboveRange) { Spacer(Modifier.height(6.dp)); BuyAboveRangeWarning() }
    // Invite to register an already-done buy whenever a prefill is available.
    advice.register
        ?.let { prefill -> Spacer(Modifier.height(6.dp)); RegisterBuyInvite(vm, prefill) }
}

/** Opens the basket settings when a basket applies, otherwise the capital editor. */
private fun openCapitalFor(vm: AppViewModel, basket: RiskBasket) {
    // Any basket other than RiskBasket.None goes to the basket settings. Only None falls back to
    // the capital editor.
    if (basket != RiskBasket.None) vm.openBasketSettings()
    else vm.openCapitalEditor()
}

/** Invite that opens the holding editor prefilled from [prefill]. */
@Composable
private fun RegisterBuyInvite(vm: AppViewModel, prefill: MyHoldingPrefill) =
    OutlineAdviceBox(onClick = { vm.openMyHoldingEditorFor(prefill) }) {
        T(BuyAdviceText.REGISTER_INVITE_TITLE,
            vz(10.5, FontWeight.Bold, color = Pal.body), maxLines = 2)
        Spacer(Modifier.height(2.dp))
        T(BuyAdviceText.REGISTER_INVITE_DESC,
            vz(10.5, color = Pal.muted3), maxLines = 4)
    }

/**
 * Above-buy-range warning banner. Parameter-free (rendered only from the
 * caller's [com.lanvinix.marketpulse.ui.BuyAdvice.aboveRange] flag).
 */
@Composable
fun BuyAboveRangeWarning() {
    // Top alignment keeps the "!" level with the first line when the warning wraps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.redBg)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top,
    ) {
        T("!", vz(12.0, FontWeight.ExtraBold, color = Pal.red))
        // The weight gives the text all the width left after the "!" so it wraps instead of
        // overflowing.
        T(BuyAdviceText.aboveRange(), vz(11.0, lineHeight = 19.0, color = Pal.redSoft),
            modifier = Modifier.weight(1f))
    }
}
