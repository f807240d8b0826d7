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
import com.lanvinix.marketpulse.net.Quote
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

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
                    rial = stopRial,
                    percent = levelDistancePercent(stopRial, priceRial),
                    check = { it >= 0.0 },
                    hint = "قیمت زیر حد ضرر رفته",
                    isBoard = isBoard,
                    textColor = Pal.red,
                    bgColor = Pal.redBg,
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
                    rial = tpRial,
                    percent = levelDistancePercent(tpRial, priceRial),
                    check = { it <= 0.0 },
                    hint = "به حد سود رسیده",
                    isBoard = isBoard,
                    textColor = Pal.green,
                    bgColor = Pal.greenBg,
                )
            }
            Spacer(Modifier.height(6.dp))
            T(basis.note, vz(9.5, lineHeight = 15.0, color = Pal.muted2))
        }
    }
}
