package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.ui.unit.Dp
import com.lanvinix.marketpulse.net.FeedItem

/** Per-row grid plan: a shared P/L column and how each row fits. */
internal class RowPlan(
    /** Shared P/L column origin. */
    val plCol: Dp,
    private val fits: Map<String, BeFit>,
) {
    /**
     * Rows without a planned fit default to Below.
     */
    fun fitOf(item: FeedItem): BeFit = fits[item.id] ?: BeFit.Below
}
