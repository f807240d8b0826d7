package com.lanvinix.marketpulse.net

/**
 * Price state identified by its wire [key]; unrecognised keys map to [Unknown].
 */
enum class PriceState(val key: String) {
    Live("live"),
    Halted("halted"),
    PrevSession("prevSession"),
    Missing("missing"),
    Sold("sold"),
    Locked("locked"),
    Unknown("");

    companion object {
        /**
         * Keys match exactly and case-sensitively. Null or any unlisted value yields Unknown.
         */
        fun of(v: String?): PriceState = entries.find { it.key == v } ?: Unknown
    }
}
