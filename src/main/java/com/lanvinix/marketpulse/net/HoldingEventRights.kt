package com.lanvinix.marketpulse.net

/** Right-subscription details for a holding event: the subscription [percent], the right value in
 *  rial, and the estimated cash flows and new quantity. Any field may be missing. */
data class HoldingEventRights(
    val symbol: String?,
    val seenDate: String?,
    val percent: Double?,
    val rightValueRial: Double?,
    val estCashOutToman: Double?,
    val estCashInToman: Double?,
    val estNewQty: Double?,
)
