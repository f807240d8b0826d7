package com.lanvinix.marketpulse.ui

/** منبع مقداردهی خودکار فیلد قیمت. */
enum class PrefillPrice {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo.
     */
    Board,
    ManagerBuy
}
