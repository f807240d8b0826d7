package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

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
