package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.util.Fa
import java.util.Locale

internal fun FeedItem.watchRank(): Int =
    when {
        // Checked first, so an item both invalidated and purchased ranks 2.
        isInvalidated -> 2
        isPurchased -> 1
        else -> 0
    }

/** Formats a percentage with one decimal through [Fa.d]; whole percents drop the ".0". */
fun soldPercentDigits(p: Double): String =
    Fa.d(String.format(Locale.US, "%.1f", p).removeSuffix(".0"))

/** Label for a closed-history row: partial sell, full exit, or the plain history label otherwise. */
fun closedHistoryLabelOf(item: FeedItem): String = when {
    // Checked before full exit, so partial sell wins when both hold.
    item.isPartialSell -> CLOSED_HISTORY_PARTIAL_LABEL
    item.isFullExit -> CLOSED_HISTORY_LABEL
    else -> CLOSED_HISTORY_PLAIN_LABEL
}

const val CLOSED_HISTORY_PARTIAL_LABEL = "سابقه — فروش پله‌ای"

const val CLOSED_HISTORY_LABEL = "سابقه — بسته شد"

const val CLOSED_HISTORY_PLAIN_LABEL = "سابقه"
