package com.lanvinix.marketpulse.ui

/**
 * مرحلهٔ پیگیریِ یک نماد:
 *  - [Plain]    : فقط زیر نظر.
 *  - [NearBuy]  : در آستانهٔ خرید.
 *  - [Purchased]: خریداری شد.
 */
enum class WatchStage(val label: String, val wire: String?) {
    /**
     * Plain holds the null wire, so from(null) and any unmatched string both map to Plain.
     */
    Plain("زیر نظر", null),
    NearBuy("در آستانه خرید", "NEAR_BUY"),
    Purchased("خریداری شد", "PURCHASED");

    companion object {
        /** مرحلهٔ متناظر با مقدارِ متنی؛ در نبودِ تطابق [Plain]. */
        fun from(wire: String?): WatchStage = entries.firstOrNull { it.wire == wire } ?: Plain
    }
}
