package com.lanvinix.marketpulse.net

/** A labelled numeric input for a holding event (cash in/out, new qty). */
data class HoldingEventField(
    val key: String,
    val label: String,
    val hint: String,
    val suggested: Double?,
    val unit: String,
)
