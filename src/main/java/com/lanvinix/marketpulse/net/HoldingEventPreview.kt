/*
 * Carries one holding event's preview as plain values: quantity, buy price and cost before and
 * after, a cash amount, display lines and notes, an optional warning, and a blocked flag.
 */
package com.lanvinix.marketpulse.net

data class HoldingEventPreview(
    val eventId: String,
    val symbol: String,
    val session: String,
    val kind: HoldingEventKind?,
    val kindLabel: String,
    val q0: Double,
    val q1: Double,
    val buyPriceBefore: Double,
    val buyPriceAfter: Double,
    val costBefore: Double,
    val costAfter: Double,
    val cashToman: Double,
    val expect: List<HoldingEventExpectRow>,
    val lines: List<String>,
    val notes: List<String>,
    val warning: String?,
    val blocked: Boolean,
    val closedRowCount: Int,
    val factorMismatch: Boolean,
)
