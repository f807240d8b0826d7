package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.EntryRangeBlock
import com.lanvinix.marketpulse.ui.screens.StopTargetBlock
import com.lanvinix.marketpulse.ui.screens.TodayPriceRow
import com.lanvinix.marketpulse.ui.screens.YourShareBlock
import com.lanvinix.marketpulse.ui.screens.pnlBasisOf
import com.lanvinix.marketpulse.ui.screens.priceBasisOf
import com.lanvinix.marketpulse.ui.screens.todayPriceRial
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.tr

// Manager-side details of a holding: a divider, then one row per known value.
@Composable
private fun HoldingDetails(model: AppViewModel, item: FeedItem) {
    Spacer(Modifier.height(9.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Pal.line),
    )
    Spacer(Modifier.height(2.dp))
    // The P/L row appears only when a profit is known, and its colour follows the sign.
    val open = model.openProfit(item)
    if (open != null) {
        DetailRow(
            tr("سود و زیان مدیر", "Manager P/L"),
            Fa.signedMoney(open),
            tr("تومان", "toman"),
            Pal.sign(open),
        )
    }
    // The basis is read once and handed to both the price lookup and the row, so they use the same
    // basis.
    val pnlBasis = pnlBasisOf(model)
    val today = todayPriceRial(model, item, pnlBasis)
    TodayPriceRow(today, priceBasisOf(model, item), pnlBasis)
    // A buy price of zero or below counts as absent, so the breakeven row is hidden rather than
    // showing 0.
    val rec = item.buyPriceRial?.takeIf { it > 0 }
    if (rec != null) {
        DetailRow(
            tr("قیمت سر به سر خرید مدیر", "Manager breakeven"),
            Fa.breakeven(rec),
            tr("ریال", "rial"),
        )
    }
    item.shares?.let { DetailRow(tr("تعداد سهم مدیر", "Manager shares"), Fa.grp(it), tr("سهم", "shares")) }
    // The row is skipped when the date does not parse or gives an epoch of zero or less. The text
    // is not numeric, so it keeps the plain style.
    Jalali.epochOfIso(item.buyDate)
        ?.takeIf { it > 0 }
        ?.let {
            DetailRow(
                tr("تاریخ خرید", "Bought on"),
                if (L.isFa) Jalali.dayStampOf(it) else DateFmt.longDate(it),
                numeric = false,
            )
        }
    // Unlike the buy price, the blocked amount and the dividend show whenever they are non-null,
    // even at zero.
    item.blockedAmountToman?.let {
        DetailRow(
            tr(
                "بلوکه در سبد مدیر (فعلا قابل فروش نیست)",
                "Blocked in manager's basket",
            ),
            Fa.grp(it),
            tr("تومان", "toman"),
            Pal.redSoft,
        )
    }
    item.cashDividendToman?.let {
        DetailRow(
            tr("سود نقدی دریافتی مدیر", "Manager cash dividend"),
            Fa.grp(it),
            tr("تومان", "toman"),
            Pal.green,
        )
    }
    EntryRangeBlock(model, item)
    StopTargetBlock(model, item)
    YourShareBlock(model, item)
}

@Composable
private fun DetailRow(
    label: String,
    value: String,
    unit: String? = null,
    color: Color = Pal.text,
    numeric: Boolean = true,
) {
    Spacer(Modifier.height(6.dp))
    // Lay the row out in the direction of the current app language.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides L.direction,
    ) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all leftover width and wraps to two lines, so the value and unit keep
        // their full width.
        T(
            label,
            vz(10.5, FontWeight.Bold, color = Pal.muted).byContent(),
            Modifier.weight(1f),
            maxLines = 2,
        )
        // Numbers get the ltr() style; callers pass numeric = false for text values such as dates.
        val valueStyle0 = vz(11.5, FontWeight.ExtraBold, color = color)
        T(
            value,
            if (numeric) valueStyle0.ltr() else valueStyle0,
            maxLines = 1,
        )
        if (unit != null) {
            T(
                unit,
                vz(11.5, FontWeight.ExtraBold, color = Pal.text),
                maxLines = 1,
            )
        }
    }
    }
}
