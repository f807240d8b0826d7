package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Card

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
    Card(padding = 16.dp) {
        // The raw progress is passed along with the derived percentage, which may be null.
        HoldingsCardContent(
            title = title,
            subtitle = subtitle,
            holdings = holdings,
            model = vm,
            finalPriceRemaining = finalPriceRemaining,
            finalPriceProgress = finalPriceProgress,
            emptyMessage = emptyMessage,
        )
    }
}
