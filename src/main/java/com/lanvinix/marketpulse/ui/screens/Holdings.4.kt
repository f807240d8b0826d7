package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.RichText
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali

import kotlin.math.floor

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
            RichText(note, item.noteEntities, vz(11.5, color = Pal.body, lineHeight = 21.0), onOpenFailed = { model.showToast("برنامه\u200cای برای باز کردن این لینک پیدا نشد", false) })
        }
    }
}
