package com.lanvinix.marketpulse.net

/** What the user asked to do to a row's sell-by date. */
sealed interface SellDateOp {
    /** Leave whatever is there alone. */
    data object Keep : SellDateOp

    /** Set (or move) the date. */
    data class At(val ms: Long) : SellDateOp
}
