package com.lanvinix.marketpulse.net

/**
 * A user-entered custom trend range: a day count plus a trading/calendar
 * toggle. [MIN] and [MAX] bound the accepted day count.
 */
data class CustomRange(val days: Int, val trading: Boolean) {
    /** The wire value of the mode: trading days vs calendar span. */
    val wireMode: String get() = if (trading) "trading" else "calendar"

    /**
     * The constructor does not check days against MIN and MAX.
     */
    companion object {
        const val MIN = 1
        const val MAX = 999
    }
}
