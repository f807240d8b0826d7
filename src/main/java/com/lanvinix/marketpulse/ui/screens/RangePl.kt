package com.lanvinix.marketpulse.ui.screens

/** P/L result for one range, with an optional note. */
data class RangePl(
    val label: String,
    val amount: Double?,
    val pct: Double?,
    val note: String? = null,
    val noteTitle: String? = null,
    val noteBody: String? = null,
    val loading: Boolean = false,
)
