package com.lanvinix.marketpulse.net

/**
 * History-window state for one item.
 *
 * [days] is the window length in days; [sessions] is the number of trading sessions in the
 * window. [complete] marks a complete window; [trading] marks an active one.
 */
data class HistoryWindow(
    val trading: Boolean,
    val days: Int,
    val complete: Boolean,
    val max: Int,
    val sessions: Int,
)
