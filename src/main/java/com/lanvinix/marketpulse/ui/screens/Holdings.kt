package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.net.Quote
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.components.Card
import com.lanvinix.marketpulse.ui.components.CardHeader
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.Pill
import com.lanvinix.marketpulse.ui.components.RichText
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import kotlin.math.floor

const val FINAL_PRICE_ROW_LABEL = "قیمت پایانی"

/**
 * Worked example for the percentage: a progress of 30.0 against a per-share value of 120.0 gives
 * 25.0.
 */
@Composable
fun HoldingsCard(
    vm: AppViewModel,
    holdings: List<FeedItem>,
    title: String = "چی در سبد دارم",
    subtitle: String? = null,
    emptyMessage: String = "در این سبد موقعیت بازی ثبت نشده است.",
    finalPriceProgress: Double? = null,
    finalPricePerShare: Double? = null,
) {
    // Progress as a percentage of the per-share value; null when either value
    // is missing or the per-share value is not positive.
    val finalPriceRemaining = if (finalPriceProgress != null && finalPricePerShare != null && finalPricePerShare > 0.0) {
        (finalPriceProgress / finalPricePerShare) * 100.0
    } else {
        // A zero or negative per-share value ends up here, so the division above never runs with a
        // zero divisor.
        null
    }
    Card(pad = 16.dp) {
        // The raw progress is passed along with the derived percentage, which may be null.
        with(HoldingsCardContent(title, subtitle, holdings, vm, finalPriceRemaining, finalPriceProgress, emptyMessage)) { Content() }
    }
}

// ═════════════════════════════════════════════════════════════════════
//  HOLDINGS
// ═════════════════════════════════════════════════════════════════════
@Composable
private fun CashRow(cash: Double, percent: Double, capital: Double?) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("پول نقد", vz(14.5, FontWeight.ExtraBold, color = Pal.green), maxLines = 1)
            Spacer(Modifier.width(8.dp))
            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.pill)
                .padding(horizontal = 8.dp, vertical = 3.dp)) {
                // تا یک رقم اعشار (مثلاً 12.3٪)
                val r = kotlin.math.round(percent * 10) / 10.0
                // A whole value drops its trailing ".0", so 12.04 shows as "12" while 12.345 shows
                // as "12.3".
                val nicePct = if (r == kotlin.math.floor(r)) r.toInt().toString() else r.toString()
                T("${Fa.d(nicePct)}٪ از سبد",
                    vz(10.0, FontWeight.Bold, color = Pal.pillFg))
            }
            // The weight takes all leftover width, pushing the amount column to the row's end.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // The amount is forced left-to-right so its digit groups keep their order inside
                // right-to-left text.
                T(Fa.grp(cash), vz(14.0, FontWeight.ExtraBold, color = Pal.text).ltr(), maxLines = 1)
                Spacer(Modifier.height(2.dp))
                T("تومان مدیر", vz(9.0, FontWeight.Bold, color = Pal.muted2), maxLines = 1)
            }
        }
        // اگر سرمایهٔ کل مشخص باشد، همان نقد را به تومان هم نشان بده
        val cap = capital
        // Null or non-positive capital hides this line, so zero never produces a "0 toman"
        // estimate.
        if (cap != null && cap > 0) {
            Spacer(Modifier.height(6.dp))
            // This is the user's share of the cash: capital 10,000,000 at 25 percent gives
            // 2,500,000.
            T("از سرمایه شما در این سبد، حدود ${Fa.grp(cap * percent / 100.0)} تومان نقد می\u200cماند",
                vz(11.5, FontWeight.Medium, color = Pal.muted, lineHeight = 20.0), maxLines = 2)
        }
    }
}

// Draws a prompt card with a title line and a value line inside a tappable, rounded row.
@Composable
private fun CapitalPrompt(title: String, value: String, onClick : () -> Unit) {
    // This gap sits outside the row, so it is not tappable.
    Spacer(Modifier.height(8.dp))
    // The same value is the corner radius and the horizontal inset, so the text stays clear of the
    // rounded corners.
    val radius = 10.dp
    // Clip comes before background so the fill is rounded, and tap comes before padding so the
    // padded margin is tappable too.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(radius)).background(Pal.inner)
            .tap(onClick = onClick) .padding(horizontal = radius, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            T(
                title, vz(10.5, FontWeight.Bold, color = Pal.muted2), maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            T(value, vz(11.0, lineHeight = 18.0, color = Pal.muted2))
        }
    }
}

@Composable
private fun HoldingRow(model: AppViewModel, item: FeedItem) {
    val pct = model.openPercent(item)
    val profit = model.openProfit(item)
    model.allocationFor(item)
    model.sharesFor(item)
    // An invalidated item still renders, but faded and struck through.
    val invalidated = item.isInvalidated
    // The fade applies to the whole block, including the publisher menu. Alpha only changes how
    // the row looks, so an invalidated row can still be tapped.
    Column(modifier = Modifier.fillMaxWidth().alpha(if (invalidated) 0.62f else 1f)) {
        // Top row: symbol + basket-status pills (invalidated / no-basket / %-of-basket), P/L on the end
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T(
                text = item.symbol,
                style = vz(14.5, FontWeight.ExtraBold).copy(textDecoration = if (invalidated) TextDecoration.LineThrough else null),
                maxLines = 1,
            )
            if (invalidated) {
                // The pills are independent, so an item can show invalidated, no-basket and weight
                // pills together.
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.redBgWeak).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    T("باطل شد", vz(10.0, FontWeight.ExtraBold, color = Pal.redSoft))
                }
            }
            // No basket assigned
            if (model.basketLabelOf(item) == null) {
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.inner).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    T("بدون سبد", vz(10.0, FontWeight.Bold, color = Pal.muted2))
                }
            }
            // This holding's share of the basket; hidden when absent.
            item.weightPercent?.let { wp ->
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.pill).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    // Rounded to one decimal; whole numbers drop the ".0".
                    val rounded = Math.rint(wp * 10) / 10.0
                    // Rounded to one decimal with half-to-even ties, then a trailing ".0" is
                    // dropped: 12.34 shows "12.3", 12.96 rounds to 13.0 and shows "13", and 12.25
                    // gives 122.5, which rints to 122, so it shows "12.2".
                    val wTxt = if (rounded == floor(rounded)) rounded.toInt().toString() else rounded.toString()
                    T("${Fa.d(wTxt)}٪ از سبد", vz(10.0, FontWeight.Bold, color = Pal.pillFg))
                }
            }
            // The weighted spacer takes the leftover width, which pushes the P/L column and the
            // menu to the end after the pills.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                if (pct != null) {
                    // openPercent is in percent units, but pcSite is given a fraction, so 12.5 is
                    // passed as 0.125. The colour still comes from the sign of the undivided
                    // value.
                    T(Fa.pcSite(pct / 100.0), style = ltr(vz(14.0, FontWeight.ExtraBold, color = Pal.sign(pct))), maxLines = 1)
                } else {
                    // No open percent → dash.
                    T("—", style = vz(13.0, color = Pal.muted3))
                }
                // Unlike the percent, a missing profit shows no dash. The line is left out
                // entirely.
                if (profit != null) {
                    Spacer(Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        T(Fa.signedMoney(profit), style = ltr(vz(11.0, FontWeight.Bold, color = Pal.sign(profit))), maxLines = 1)
                        Spacer(Modifier.width(3.dp))
                        T("تومان مدیر", vz(9.0, FontWeight.Bold, color = Pal.muted2), maxLines = 1)
                    }
                }
            }
            // Publisher-only ⋯ menu button.
            if (model.isPublisher) {
                // Only the item id goes into the sheet route, so the menu looks the item up again
                // when it opens.
                Box(Modifier.size(28.dp).clip(RoundedCornerShape(10.dp)).tap { model.sheet = SheetRoute.HoldingRowMenu(item.id) }, contentAlignment = Alignment.Center) { Icon(Ic.more, size = 16.dp, tint = Pal.muted3) }
            }
        }

        Spacer(Modifier.height(6.dp))
        // Manager's buy price, plus the share count when known.
        T(buildString {
            append("قیمت سر به سر خرید مدیر ")
            // A missing buy price prints as 0 rial instead of hiding the line.
            append(Fa.grp(item.buyPriceRial ?: 0.0))
            append(" ریال")
            item.shares?.let { append(" • ${Fa.grp(it)} سهم") }
        }, style = vz(10.5, color = Pal.muted2, lineHeight = 17.0), maxLines = 2)
        // Buy date, only when it resolves to a non-empty stamp.
        val bdStamp = Jalali.dayStampOfIso(item.buyDate)
        if (bdStamp.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            T("تاریخ خرید: $bdStamp", vz(10.0, FontWeight.Medium, color = Pal.muted3), maxLines = 1)
        }
        // Today's price against the same basis as the P&L.
        val summaryBasis = pnlBasisOf(model)
        TodayPriceRow(todayPriceRial(model, item, summaryBasis), priceBasisOf(model, item), summaryBasis)
        EntryRangeBlock(model, item)
        // Stop-loss / target
        StopTargetBlock(model, item)

        // Blocked amount (toman), shown only when reported.
        item.blockedAmountToman?.let { blocked ->
            Spacer(Modifier.height(6.dp))
            // Two lines: the amount, then a note that capital-increase shares can't trade until released.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.redBgWeak).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
                // The weight keeps both lines inside the row width so they wrap at two lines
                // instead of overflowing.
                Column(Modifier.weight(1f)) {
                    T("${Fa.grp(blocked)} تومان بلوکه — فعلا قابل فروش نیست", vz(11.0, FontWeight.Bold, color = Pal.redSoft), maxLines = 2)
                    T("سهم افزایش سرمایه تا آزادسازی معامله نمی\u200cشود", vz(9.5, color = Pal.muted2, lineHeight = 15.0), maxLines = 2)
                }
            }
        }

        // Cash dividend received (toman), shown only when reported.
        item.cashDividendToman?.let {
            Spacer(Modifier.height(5.dp))
            T("${Fa.grp(it)} تومان سود نقدی دریافتی", vz(10.5, FontWeight.Bold, color = Pal.green), maxLines = 1)
        }

        YourShareBlock(model, item)

        // Admin's note, if not blank; a link no app can open shows a toast.
        val note = item.note?.takeIf { it.isNotBlank() }
        // A note that is only whitespace counts as absent.
        if (note != null) {
            Spacer(Modifier.height(7.dp))
            RichText(note, item.noteEntities, vz(11.5, color = Pal.body, lineHeight = 21.0), onLinkFallback = { model.showToast("برنامه\u200cای برای باز کردن این لینک پیدا نشد", false) })
        }
    }
}

@Composable
fun BasketCapitalCard(model: AppViewModel, basket: RiskBasket, onEdit: () -> Unit) {
    // Read once so every branch below agrees on whether the capital is set.
    val cap = model.capitalOfBasket(basket)
    // When the basket's capital is missing, the card asks for it and
    // offers an action to enter it; otherwise it shows the amount.
    Card(pad = 14.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text whatever width the button leaves, so the button keeps its
            // natural size and long labels wrap instead of squeezing it.
            Column(Modifier.weight(1f)) {
                T(if (cap == null) "سرمایه سبد ${basket.label} را وارد کنید" else "سرمایه سبد ${basket.label}", vz(12.5, FontWeight.ExtraBold), maxLines = 2)
                Spacer(Modifier.height(4.dp))
                T(
                    if (cap == null) "تا وارد نکنید نمی\u200cتوانیم بگوییم از هر نماد این سبد چقدر بخرید." else Fa.grp(cap.toDouble()) + " تومان",
                    vz(if (cap == null) 11.0 else 13.0, FontWeight.Bold, 20.0, if (cap == null) Pal.muted2 else Pal.text),
                )
            }
            // Order matters: clip comes before background so the fill follows the rounded corners,
            // and tap comes before padding so the padded area is clickable too. The same onEdit
            // runs whether the capital is being entered or changed.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(if (cap == null) Pal.greenBg else Pal.pill)
                    .tap { onEdit() }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                T(
                    if (cap == null) "وارد کردن" else "تغییر",
                    vz(11.5, FontWeight.ExtraBold, color = if (cap == null) Pal.green else Pal.pillFg),
                    maxLines = 1,
                )
            }
        }
    }
}

/** "سهم شما" block: the user's allocation for this item in toman, with an
 *  approximate share count and its price basis when a share count is known. */
@Composable
fun YourShareBlock(vm: AppViewModel, item: FeedItem) {
    // With no allocation the block emits nothing at all, not even the top spacer, so callers
    // reserve no space for it.
    val toman = vm.allocationFor(item) ?: return
    val shares = vm.sharesFor(item)
    Spacer(Modifier.height(7.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.greenBg)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            T("سهم شما از این نماد", vz(10.5, FontWeight.Bold, color = Pal.green))
            Spacer(Modifier.height(3.dp))
            val amountStr = Fa.grp(toman)
            // Without a share count this stays empty and the amount line reads just the toman
            // figure.
            val shareLine = if (shares != null) " — حدود ${Fa.grp(shares)} سهم" else ""
            T("$amountStr تومان$shareLine", vz(12.0, FontWeight.ExtraBold), maxLines = 2)
            // The price-basis line explains how the share estimate was derived, so it appears only
            // when there is a share count to qualify.
            if (shares != null) {
                Spacer(Modifier.height(3.dp))
                T(
                    if (vm.usingLivePrice(item)) "بر اساس قیمت لحظه\u200cای"
                    else "بر اساس قیمت خرید مدیر — قیمت زنده در دسترس نیست",
                    vz(9.5, color = Pal.muted2),
                    maxLines = 1
                )
            }
        }
    }
}

/** محدوده ورود سهم؛ اگر قیمت امروز از آن بالاتر رفته باشد، هشدار هم نشان می‌دهد. */
@Composable
fun EntryRangeBlock(vm: AppViewModel, item: FeedItem) {
    // Without an entry range the block renders nothing, not even the top spacer.
    if (!item.hasEntryRange) return
    Column {
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T("محدوده ورود", vz(10.5, FontWeight.Bold, color = Pal.muted))
            // The weighted spacer pushes the range text to the row's far end.
            Spacer(Modifier.weight(1f))
            T(
                "${item.entryRangeText { Fa.grp(it) }} ریال",
                vz(11.5, FontWeight.ExtraBold),
                maxLines = 1,
            )
        }
        // The warning row is added only when the price is above the range.
        if (vm.priceAboveEntryRange(item)) {
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.redBg)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                T("!", vz(12.0, FontWeight.ExtraBold, color = Pal.red))
                T(
                    "قیمت امروز از محدوده ورود بالاتر رفته — تصمیم با خودتان.",
                    vz(11.0, lineHeight = 19.0, color = Pal.redSoft),
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * مبنای قیمت سهم: بدون قیمت زنده None، بدون خلاصه Unknown،
 * تابلو باز و منجمد‌نشده Board، وگرنه Closed.
 */
fun priceBasisOf(vm: AppViewModel, item: FeedItem): PriceBasis {
    // This check comes first, so None wins over Unknown when the summary is also absent.
    if (!vm.usingLivePrice(item)) return PriceBasis.None
    val fs = vm.freeSummary ?: return PriceBasis.Unknown
    // A frozen summary counts as Closed even when marketOpen is true.
    return if (!fs.frozen && fs.marketOpen) PriceBasis.Board else PriceBasis.Closed
}

/** مبنای P/L: مبنای قیمت خلاصه، و اگر نبود Close. */
fun pnlBasisOf(vm: AppViewModel): Api.Basis =
    vm.summaryPriceBasis ?: Api.Basis.Close

/** قیمت امروز به ریال؛ با مبنای Final اول finalPrice و بعد closePrice، فقط مقدار مثبت. */
fun todayPriceRial(vm: AppViewModel, item: FeedItem, pnl: Api.Basis): Double? {
    val q = vm.quoteOf(item.symbol)
    // With Final, a missing, zero or negative finalPrice falls back to closePrice, so finalPrice 0
    // and closePrice 1200 gives 1200. Other bases use closePrice only. A non-positive price is
    // never returned; null is returned instead.
    return if (pnl == Api.Basis.Final)
        (q?.finalPrice?.takeIf { p -> p > 0 }) ?: (q?.closePrice?.takeIf { p -> p > 0 })
    else
        (q?.closePrice?.takeIf { p -> p > 0 })
}

/**
 * Price row, drawn only when a positive price is given. The label reads
 * "قیمت پایانی" under `Api.Basis.Final`, otherwise "قیمت امروز" on the board basis
 * or "آخرین قیمت تابلو".
 */
@Composable
fun TodayPriceRow(rollPrice: Double?, basis: PriceBasis, pnl: Api.Basis) {
    // Returning before the Spacer means nothing at all is drawn without a positive price.
    val price = rollPrice?.takeIf { it > 0 } ?: return
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Final basis overrides the board/other label choice.
        T(
            if (pnl == Api.Basis.Final) "قیمت پایانی"
            else if (basis == PriceBasis.Board) "قیمت امروز" else "آخرین قیمت تابلو",
            vz(10.5, FontWeight.Bold, color = Pal.muted),
            maxLines = 1,
        )
        Spacer(Modifier.weight(1f))
        T(Fa.grp(price), ltr(vz(11.5, FontWeight.ExtraBold)), maxLines = 1)
        T("ریال", vz(11.5, FontWeight.ExtraBold), maxLines = 1)
    }
}

/** Signed % gap from the price to a level: positive = the level is above it,
 *  negative = the level is below it. null unless there's a price that isn't null or <= 0. */
private fun levelDistancePercent(levelRial: Double, priceRial: Double?): Double? {
    // Returning early here keeps a zero price out of the division.
    if (priceRial == null || priceRial <= 0.0) return null
    // Worked example: a level of 95 against a price of 100 gives (95 - 100) / 100 * 100 = -5, so
    // the level sits 5% below the price.
    return (levelRial - priceRial) / priceRial * 100.0
}

/**
 * حد ضرر / حد سود: the stop-loss and take-profit levels, each shown only when positive,
 * with its distance from the last close price, separated by a gap when both are present.
 * The price basis note closes the block.
 */
@Composable
fun StopTargetBlock(vm: AppViewModel, item: FeedItem) {
    if (!item.hasStopTarget) return
    val basis = priceBasisOf(vm, item)
    val isBoard = basis == PriceBasis.Board
    val quote: Quote? = vm.quoteOf(item.symbol)
    // A missing or non-positive close price makes both percents null.
    val priceRial = quote?.closePrice?.takeIf { it > 0.0 }
    val stopRial = item.stopLossRial?.takeIf { it > 0.0 }
    val tpRial = item.takeProfitRial?.takeIf { it > 0.0 }

    Column {
        Spacer(Modifier.height(7.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.inner).padding(horizontal = 10.dp, vertical = 8.dp)) {
            if (stopRial != null) {
                // A percent >= 0 means the stop level is at or above the close price, which is the
                // case the check and the hint describe.
                LevelRow(
                    label = "حد ضرر",
                    color = Pal.red,
                    tokens = stopRial,
                    price = levelDistancePercent(stopRial, priceRial),
                    hit = { it >= 0.0 },
                    hitLabel = "قیمت زیر حد ضرر رفته",
                    final = isBoard,
                    lossInk = Pal.red,
                    loss = Pal.redBg,
                )
            }
            // The gap is added only between two rows, so a single row has no stray spacing.
            if (stopRial != null && tpRial != null) {
                Spacer(Modifier.height(7.dp))
            }
            if (tpRial != null) {
                // A percent <= 0 means the target is at or below the close price, which is the
                // case the check and the hint describe.
                LevelRow(
                    label = "حد سود",
                    color = Pal.green,
                    tokens = tpRial,
                    price = levelDistancePercent(tpRial, priceRial),
                    hit = { it <= 0.0 },
                    hitLabel = "به حد سود رسیده",
                    final = isBoard,
                    lossInk = Pal.green,
                    loss = Pal.greenBg,
                )
            }
            Spacer(Modifier.height(6.dp))
            T(basis.note, vz(9.5, lineHeight = 15.0, color = Pal.muted2))
        }
    }
}

// A labelled amount in rial, followed by a pill that shows the hit label once the level is
// final and reached, otherwise whether it was passed and how far away it is.
@Composable
private fun LevelRow(
    label: String,
    color: Color,
    tokens: Double,
    price: Double?,
    hit: (Double) -> Boolean,
    hitLabel: String,
    final: Boolean,
    loss: Color,
    lossInk: Color,
) {
    // A reached level gets the loss-coloured hit pill only once it is final; until then it keeps
    // the neutral pill.
    val finalHit = final && price != null && hit(price)
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        T(label, vz(10.5, FontWeight.Bold, color = color), maxLines = 1)
        // The weighted spacer pushes the amount and pill to the row's far end.
        Spacer(Modifier.weight(1f))
        T(Fa.grp(tokens) + " \u0631\u06cc\u0627\u0644", vz(11.5, FontWeight.ExtraBold), maxLines = 1)
        // With no price, a dash pill is shown and hit is never called.
        if (price == null) {
            Pill("—", size = 10.0)
        } else if (finalHit) {
            Pill(hitLabel, color = lossInk, bg = loss, weight = FontWeight.Bold, size = 10.0)
        } else {
            // The same price value drives both the hit test and the one-decimal percentage shown.
            Pill(
                (if (hit(price)) "رد شده " else "فاصله ") + Fa.pctInText(Fa.dec1(price)),
                size = 10.0,
            )
        }
    }
}

/**
 * Content extends ColumnScope, so it must be called inside a Column.
 */
private class HoldingsCardContent(
    private val title: String,
    private val note: String?,
    private val holdings: List<FeedItem>,
    private val vm: AppViewModel,
    private val cashPercent: Double?,
    private val cashToman: Double?,
    private val emptyText: String,
) {
    @Composable
    fun ColumnScope.Content() {
        CardHeader(title) {
            T(
                Fa.d(holdings.size + (if (cashPercent != null) 1 else 0)) + " ردیف",
                vz(size = 11.0, weight = FontWeight.Medium, color = Pal.muted2),
            )
        }
        note?.let {
            Spacer(Modifier.height(6.dp))
            T(
                it,
                vz(size = 10.5, lineHeight = 18.0, color = Pal.muted2),
            )
        }
        Spacer(Modifier.height(4.dp))
        // One prompt for the distinct baskets that have no capital yet, then one for
        // unallocated holdings outside any basket while no overall capital is set.
        val uncostedBaskets = holdings
            .filter { vm.allocationFor(it) == null && vm.basketCapitalMissing(it) }
            .mapNotNull { vm.basketLabelOf(it) }
            .distinct()
        // Flags only unallocated holdings outside any basket with a positive weight (a null weight
        // counts as zero), and only while no overall capital is set.
        val needsBasketPick = holdings.any {
            vm.allocationFor(it) == null && vm.basketLabelOf(it) == null &&
                (it.weightPercent ?: 0.0) > 0 && vm.capital == null
        }
        if (uncostedBaskets.isNotEmpty()) {
            CapitalPrompt(
                uncostedBaskets.joinToString("، ") { "سبد $it" },
                "برای این سبد سرمایه\u200cای تعیین نکرده\u200cاید — برای محاسبه تعداد سهم، سرمایه را وارد کنید. بزنید تا باز شود.",
            ) { vm.openBasketSettings() }
        }
        if (needsBasketPick) {
            CapitalPrompt(
                "بدون سبد",
                "این نمادها پیش از سبدبندی منتشر شده\u200cاند و مبنایشان سرمایه کلی شماست. سرمایه سیگنال\u200cهای بدون سبد را وارد کنید تا تعداد سهم محاسبه شود. بزنید تا باز شود.",
            ) { vm.openCapitalEditor() }
        }
        // The cash row needs both the percent and the amount.
        if (cashPercent != null && cashToman != null) {
            Spacer(Modifier.height(6.dp))
            CashRow(cashToman, cashPercent, vm.capitalOfBasket(vm.viewBasket)?.toDouble())
            // The divider is drawn only when holding rows follow it.
            if (holdings.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
            }
        }
        if (holdings.isEmpty()) {
            Spacer(Modifier.height(6.dp))
            T(
                emptyText,
                vz(size = 11.5, lineHeight = 21.0, color = Pal.muted2),
            )
        } else {
            holdings.forEachIndexed { index, item ->
                if (index > 0) {
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
                    Spacer(Modifier.height(10.dp))
                }
                HoldingRow(vm, item)
            }
        }
    }
}
