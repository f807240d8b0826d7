package com.lanvinix.marketpulse.ui

/**
 * A buy-plan line shown in a popup: either "spend X tomans" (with the share count when known,
 * and whether the price used is live), or the position weight (percent), or [None] when there
 * is nothing to advise.
 */
sealed class PopupBuyAdvice {
    data class Money(val toman: Double, val shares: Long?, val live: Boolean) : PopupBuyAdvice()
    data class Weight(val percent: Double) : PopupBuyAdvice()
    /**
     * A single shared instance, so checking for it with `is` or `==` both work.
     */
    object None : PopupBuyAdvice()
}
