/*
 * Draws one trading-signal card for a popup. The card's pill label and colours come from the
 * signal side, and it shows optional price, entry-range and sold-percent rows. It then shows an
 * advice box built from what AppViewModel returns. SignalBlockView uses the view model only to
 * fetch buy or sell advice, which BuyAdviceBox and SellAdviceBox turn into text for the shared
 * AdviceBox layout. sellOrderTitle and sharesText are pure string helpers for the sell wording.
 */
package com.lanvinix.marketpulse.ui.screens.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.net.SignalSide
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.BuyAdvice
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.SellAdvice
import com.lanvinix.marketpulse.ui.soldPercentDigits
import com.lanvinix.marketpulse.ui.screens.BuyAboveRangeWarning
import com.lanvinix.marketpulse.ui.screens.BuyAdviceText
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/**
 * Signal block: a card with the symbol, a Buy/Sell/Watch pill and the
 * basket label, then the sell price / entry range rows, the sold-percent
 * chip for sells and the buy or sell advice box.
 */
@Composable
fun SignalBlockView(vm: AppViewModel, b: PopupBlock.Signal) {
    // The three `when` expressions are exhaustive over SignalSide, so a new side fails to compile
    // until it gets a label, a foreground and a background here.
    val sideLabel = when (b.side) {
        SignalSide.Buy -> "خرید"
        SignalSide.Sell -> "فروش"
        SignalSide.Watch -> "زیر نظر"
    }
    val badgeFg = when (b.side) {
        SignalSide.Buy -> Pal.green
        SignalSide.Sell -> Pal.red
        SignalSide.Watch -> Pal.pillFg
    }
    val badgeBg = when (b.side) {
        SignalSide.Buy -> Pal.greenBg
        SignalSide.Sell -> Pal.redBgWeak
        SignalSide.Watch -> Pal.pill
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            T(
                text = b.symbol,
                style = vz(13.5, FontWeight.ExtraBold),
                maxLines = 1,
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(badgeBg)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                T(
                    text = sideLabel,
                    style = vz(10.5, FontWeight.Bold, color = badgeFg),
                    maxLines = 1,
                )
            }
            // The weighted spacer takes the free width, so the basket label sits at the far end of
            // the row while the symbol and pill stay together.
            Spacer(Modifier.weight(1f))
            // A basket that maps to RiskBasket.None counts as no basket, and no label is drawn.
            val basket = RiskBasket.from(b.basket).takeIf { it != RiskBasket.None }
            if (basket != null) {
                T(
                    text = basket.label,
                    style = vz(10.5, FontWeight.Medium, color = Pal.muted2),
                    maxLines = 1,
                )
            }
        }
        // A price of zero or below is treated as missing, and the sell-price row appears only for
        // Sell signals with a positive price.
        val sellPrice = b.price?.takeIf { it > 0 }
        if (b.side == SignalSide.Sell && sellPrice != null) {
            Spacer(Modifier.height(8.dp))
            LabeledAmount(
                label = "قیمت فروش",
                value = Fa.grp(sellPrice),
                unit = b.priceUnit,
            )
        }
        // Each bound is dropped when it is zero or negative, so the range row shows when at least
        // one positive bound is left, whatever the side.
        val entryLow = b.entryLow?.takeIf { it > 0 }
        val entryHigh = b.entryHigh?.takeIf { it > 0 }
        if (entryLow != null || entryHigh != null) {
            Spacer(Modifier.height(6.dp))
            // With both bounds the text is low "to" high, with only a low it reads "from" low, and
            // with only a high it reads "up to" high. The else branch is reached only when
            // entryLow is null, and the enclosing check then forces entryHigh to be non-null.
            val range = when {
                entryLow != null && entryHigh != null ->
                    "${Fa.grp(entryLow)} تا ${Fa.grp(entryHigh)}"
                entryLow != null -> "از ${Fa.grp(entryLow)}"
                else -> "تا ${Fa.grp(entryHigh!!)}"
            }
            LabeledAmount(
                label       = "محدوده ورود",
                value       = range,
                unit        = b.priceUnit,
            )
        }
        // The sold chip is drawn only for Sell signals that carry a percent. A value strictly
        // between 0 and 99.5 is a partial sale: 40 gives the stepped-sale wording on the pill
        // colours. A value of 0, 99.7 or 100 is worded as a full exit on the red background.
        val sold = b.soldPercent
        if (b.side == SignalSide.Sell && sold != null) {
            val partial = sold > 0 && sold < 99.5
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (partial) Pal.pill else Pal.redBgWeak)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                val text = if (partial) {
                    "فروش پله‌ای — ${Fa.pctInText(soldPercentDigits(sold))} از موقعیت"
                } else {
                    "خروج کامل"
                }
                T(
                    text = text,
                    style = vz(
                        11.5,
                        FontWeight.Bold,
                        color = if (partial) Pal.pillFg else Pal.redSoft,
                    ),
                    maxLines = 2,
                )
            }
        }
        // Watch signals end the card after the rows and get no advice box.
        when (b.side) {
            SignalSide.Buy -> BuyAdviceBox(vm, b)
            SignalSide.Sell -> SellAdviceBox(vm, b)
            SignalSide.Watch -> Unit
        }
    }
}

/**
 * The label sits at the start of the row, and the weighted spacer pushes the value and its unit
 * together to the end.
 */
@Composable
private fun LabeledAmount(label: String, value: String, unit: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        T(
            text = label,
            style = vz(10.5, color = Pal.muted2),
            maxLines = 1,
        )
        Spacer(Modifier.weight(1f))
        T(text = value, style = vz(12.0, FontWeight.Bold), maxLines = 1)
        T(
            text = unit,
            style = vz(9.5, FontWeight.Medium, color = Pal.muted2),
            maxLines = 1,
        )
    }
}

/**
 * Title line of the sell advice box, from the signal's sold percent.
 * When the sale is ambiguous it is worded as the manager's own action;
 * otherwise it tells the user what share of the holding to sell.
 * Empty when the signal has no sold percent.
 */
private fun sellOrderTitle(model: AppViewModel, signal: PopupBlock.Signal): String {
    // The result is empty when there is no sold percent, so the advice boxes that use this title
    // then show an empty title line.
    val pct = signal.soldPercent
    if (pct == null) return ""
    // This uses the same 99.5 cut-off as the sold chip, so the two always agree on partial versus
    // full.
    val partial = pct > 0 && pct < 99.5
    return when {
        // Ambiguity is checked first, so an ambiguous signal is always worded as the manager's own
        // sale or exit, never as an order to the user.
        model.popupSellAmbiguous(signal) -> {
            if (partial) {
                "مدیر ${Fa.pctInText(soldPercentDigits(pct))}" +
                    " از موقعیت خود را فروخت"
            } else {
                "مدیر از این نماد خارج شد"
            }
        }
        partial -> "${Fa.pctInText(soldPercentDigits(pct))}" +
            " از سهام خود در این نماد را بفروشید"
        else -> "همه سهام خود در این نماد را بفروشید"
    }
}

/** Sell advice box, worded per [SellAdvice] case. */
@Composable
private fun SellAdviceBox(model: AppViewModel, signal: PopupBlock.Signal) {
    // Percent, Exact and Estimate all fall back to this shared full-exit title when their flag
    // says the whole holding goes.
    val fullExitTitle = "همه سهام خود در این نماد را بفروشید"
    // Every case except None adds a 6dp gap above its box, so None leaves no stray space under the
    // card.
    when (val advice = model.popupSellAdvice(signal)) {
        is SellAdvice.None -> Unit
        is SellAdvice.Percent -> {
            Spacer(Modifier.height(6.dp))
            AdviceBox(
                title = if (!advice.fullExit)
                    "${Fa.pctInText(soldPercentDigits(advice.percent))} از سهام خود در این نماد را بفروشید"
                else fullExitTitle,
                body = "اگر هنوز نفروخته‌اید — تعداد سهم شما روی کارت" +
                    " همین سیگنال می‌آید",
            )
        }
        is SellAdvice.Exact -> {
            Spacer(Modifier.height(6.dp))
            // Exact advice gives both the user's holding and the count to sell, and both go
            // through sharesText. With mine 120 and sell 30 the title names both counts, and the
            // body cites the manager's percent.
            AdviceBox(
                title = if (!advice.fullExit)
                    "از ${sharesText(advice.mine)} سهم شما، ${sharesText(advice.sell)} سهم بفروشید"
                else fullExitTitle,
                body = if (advice.fullExit) {
                    "${sharesText(advice.mine)} سهم — اگر هنوز نفروخته‌اید"
                } else {
                    "مدیر ${Fa.pctInText(soldPercentDigits(advice.percent))}" +
                        " از موقعیت خود را فروخت — اگر هنوز نفروخته‌اید"
                },
            )
        }
        is SellAdvice.Estimate -> {
            Spacer(Modifier.height(6.dp))
            // Estimate counts are whole numbers converted to Double for Fa.grp. The body stresses
            // that the count comes from the basket capital and not from a recorded holding.
            AdviceBox(
                title = if (!advice.sellAll)
                    "حدود ${Fa.grp(advice.shares.toDouble())} سهم بفروشید"
                else fullExitTitle,
                body = if (advice.sellAll) {
                    "اگر پابه‌پای سبد جلو آمده باشید حدود" +
                        " ${Fa.grp(advice.shares.toDouble())} سهم می‌شود" +
                        " — تخمین است، نه موجودی واقعی شما"
                } else {
                    "تخمین بر پایه سرمایه سبد شما، نه موجودی واقعی" +
                        " — اگر هنوز نفروخته‌اید"
                },
            )
        }
        is SellAdvice.TooSmall -> {
            Spacer(Modifier.height(6.dp))
            // TooSmall still states the user's recorded holding in the title, while the body
            // explains that this step's share is under one share.
            AdviceBox(
                title = "سهم شما در این نماد ${sharesText(advice.mine)} است",
                body = "سهم این پله کمتر از یک سهم می‌شود" +
                    " — اگر هنوز نفروخته‌اید",
            )
        }
        is SellAdvice.EstimateTooSmall -> {
            Spacer(Modifier.height(6.dp))
            AdviceBox(
                title = sellOrderTitle(model, signal),
                body = "با سرمایه‌ای که وارد کرده‌اید، سهم این فروش" +
                    " کمتر از یک سهم می‌شود",
            )
        }
        is SellAdvice.NeedCapital -> {
            Spacer(Modifier.height(6.dp))
            // The body names the basket when the advice carries one, and otherwise asks for the
            // user's capital in general.
            AdviceBox(
                title = sellOrderTitle(model, signal),
                body = if (advice.basket != null) {
                    "برای دیدن تعداد سهم، سرمایه سبد ${advice.basket} را وارد کنید"
                } else {
                    "برای دیدن تعداد سهم، سرمایه خود را وارد کنید"
                },
            )
        }
        is SellAdvice.NeedHolding -> {
            Spacer(Modifier.height(6.dp))
            AdviceBox(
                title = sellOrderTitle(model, signal),
                body = "برای دیدن تعداد سهم، این نماد را در" +
                    " «خرید من» ثبت کنید",
            )
        }
        is SellAdvice.Mismatch -> {
            Spacer(Modifier.height(6.dp))
            // The title names the basket when one is known. In both cases the box explains that no
            // count was written because the recorded holding and the capital disagree.
            AdviceBox(
                title = if (advice.basket != null)
                    "تعداد سهم را ننوشتیم چون موجودی ثبت‌شده شما با سرمایه" +
                        " سبد ${advice.basket} نمی‌خواند"
                else "تعداد سهم را ننوشتیم چون موجودی ثبت‌شده شما با" +
                    " سرمایه‌ای که وارد کرده‌اید نمی‌خواند",
                body = "موجودی «خرید من» یا سرمایه سبد را درست کنید تا" +
                    " عدد را بنویسیم",
            )
        }
    }
}

/** Buy advice box, worded by [BuyAdviceText] per [BuyAdvice] case. */
@Composable
private fun BuyAdviceBox(model: AppViewModel, signal: PopupBlock.Signal) {
    // The advice is computed once and read twice: by the `when` that picks the box, and by the
    // above-range check below it.
    val advice = model.popupBuyAdvice(signal)
    when (advice) {
        is BuyAdvice.None -> return
        is BuyAdvice.Shares -> {
            Spacer(Modifier.height(6.dp))
            // The amount and basis lines are joined with a newline, and the body gets four lines
            // instead of the default three so both can fit.
            AdviceBox(
                title = BuyAdviceText.headline(advice),
                body = "${BuyAdviceText.amount(advice)}\n${BuyAdviceText.basis(advice)}",
                color = if (advice.order) Pal.green else Pal.text,
                bodyMaxLines = 4,
            )
        }
        is BuyAdvice.NoPrice -> {
            Spacer(Modifier.height(6.dp))
            AdviceBox(
                title = BuyAdviceText.headline(advice),
                body = BuyAdviceText.noPriceNote(),
                color = if (advice.order) Pal.green else Pal.text,
            )
        }
        is BuyAdvice.TooSmall -> {
            Spacer(Modifier.height(6.dp))
            AdviceBox(
                title = BuyAdviceText.tooSmallTitle(),
                body = BuyAdviceText.tooSmallNote(advice),
                color = Pal.body,
            )
        }
        is BuyAdvice.NeedCapital -> {
            Spacer(Modifier.height(6.dp))
            AdviceBox(
                title = BuyAdviceText.needCapitalPopupTitle(advice),
                body = BuyAdviceText.needCapitalPopupNote(advice),
                color = if (advice.order) Pal.green else Pal.text,
            )
        }
    }
    // Warning below the box when the entry is above the signal's range.
    if (advice.aboveRange) {
        Spacer(Modifier.height(6.dp))
        BuyAboveRangeWarning()
    }
}

/**
 * The background is always greenBg, and only the title colour varies. Callers that pass no colour
 * get a green title, and the body stays muted with up to three lines unless a caller asks for
 * more.
 */
@Composable
private fun AdviceBox(
    title: String,
    body: String,
    color: Color = Pal.green,
    bodyMaxLines: Int = 3,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.greenBg)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        // The title is capped at three lines whatever its length, so long Mismatch titles are cut
        // off rather than pushing the box taller.
        T(
            text = title,
            style = vz(12.0, FontWeight.ExtraBold, lineHeight = 20.0, color = color),
            maxLines = 3,
        )
        Spacer(Modifier.height(3.dp))
        T(
            text = body,
            style = vz(10.0, lineHeight = 17.0, color = Pal.muted2),
            maxLines = bodyMaxLines,
        )
    }
}

/** A share count for the advice boxes: tiny positive counts read as
 *  "less than 0.1", small fractional counts keep one decimal, the
 *  rest are grouped whole numbers. */
private fun sharesText(n: Double): String = when {
    // Any count above 0 and under 0.05, such as 0.03, reads as "less than 0.1" instead of rounding
    // to a misleading zero.
    n > 0.0 && n < 0.05 -> "کمتر از ${Fa.dec1(0.1)}"
    // Below 10, a count at least 0.05 away from the nearest whole number keeps one decimal: 2.5
    // shows as 2.5. A count of 2.02 is closer than 0.05 to 2, so it falls to Fa.grp, as do all
    // counts of 10 and up, such as 12.4.
    n < 10.0 && abs(n - Math.rint(n)) >= 0.05 -> Fa.dec1(n)
    else -> Fa.grp(n)
}
