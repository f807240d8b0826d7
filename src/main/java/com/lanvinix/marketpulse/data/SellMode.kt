package com.lanvinix.marketpulse.data

/** Sell entry mode: بر اساس تعداد سهم / بر اساس مبلغ سرمایه. */
enum class SellMode(val label: String) {
    /**
     * Declaration order sets each mode's ordinal and its position in entries.
     */
    Shares("بر اساس تعداد سهم"),
    Amount("بر اساس مبلغ سرمایه")
}
