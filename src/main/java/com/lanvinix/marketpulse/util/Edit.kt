package com.lanvinix.marketpulse.util

/** One computed splice: start offset, removed length and inserted length. */
internal data class Edit(val start: Int, val removed: Int, val inserted: Int)
