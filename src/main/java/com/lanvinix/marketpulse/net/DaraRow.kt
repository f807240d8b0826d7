package com.lanvinix.marketpulse.net

/** One resolved هلدینگ line. [tradable] and [valueRial] may be missing. */
data class DaraRow(
    val line: Int,
    val symbol: String,
    val company: String,
    val quantity: Double,
    val tradable: Double?,
    val valueRial: Double?,
)
