package com.lanvinix.marketpulse.ui

/**
 * حالت‌های مشاورهٔ فروش.
 */
sealed class SellAdvice {
    /**
     * A single instance exists and it holds no state, so match it with is or ==.
     */
    object None : SellAdvice()

    /** مقادیرِ دقیق: دارایی [mine]، مقدارِ فروش [sell]، خروجِ کامل و درصد. */
    data class Exact(val mine: Double, val sell: Double, val fullExit: Boolean, val percent: Double) : SellAdvice()

    /** مشاورهٔ تخمینی بر پایهٔ تعداد سهم و درصد. */
    data class Estimate(
        val shares: Long,
        val sellAll: Boolean,
        val percent: Double,
        val basket: String?,
        val mineKnown: Boolean
    ) : SellAdvice()

    /**
     * Unlike TooSmall, this carries no mine amount.
     */
    object EstimateTooSmall : SellAdvice()
    /**
     * Data classes compare by value, so advice with equal fields is equal.
     */
    data class NeedHolding(val symbol: String) : SellAdvice()
    data class NeedCapital(val basket: String?) : SellAdvice()
    data class Mismatch(val basket: String?) : SellAdvice()
    data class TooSmall(val mine: Double) : SellAdvice()
    data class Percent(val percent: Double, val fullExit: Boolean) : SellAdvice()
}
