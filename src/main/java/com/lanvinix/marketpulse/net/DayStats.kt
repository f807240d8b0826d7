package com.lanvinix.marketpulse.net

/** Up, down and flat counts, with the number of days they cover. */
data class DayStats(val up: Int, val down: Int, val flat: Int, val days: Int)
