package com.lanvinix.marketpulse.ui

/**
 * What a buy suggestion can say, in toman, and whether it can say anything.
 *
 * `register` is the holding pre-fill carried by the advice, null when there's
 * nothing to pre-fill. `aboveRange` is false unless the advice sets it.
 */
sealed class BuyAdvice {
    /**
     * TooSmall and None keep this default, so neither ever carries a pre-fill.
     */
    open val register: MyHoldingPrefill? get() = null

    /**
     * Only None always reports false; every other case passes its own value.
     */
    open val aboveRange: Boolean get() = false

    /** The basket needs more capital than is available. */
    data class NeedCapital(
        val basket: RiskBasket,
        val weightPercent: Double,
        val order: Boolean,
        override val aboveRange: Boolean,
        override val register: MyHoldingPrefill?,
    ) : BuyAdvice()

    /** No price to turn the toman amount into shares. */
    data class NoPrice(
        val toman: Double,
        val order: Boolean,
        override val aboveRange: Boolean,
        override val register: MyHoldingPrefill?,
    ) : BuyAdvice()

    /** The amount is too small for this basket. */
    data class TooSmall(
        val toman: Double,
        val basket: RiskBasket,
        override val aboveRange: Boolean,
    ) : BuyAdvice()

    /**
     * A share-count buy; basis records where its price came from.
     */
    data class Shares(
        val shares: Long,
        val toman: Double,
        val basis: BuyBasis,
        val order: Boolean,
        override val aboveRange: Boolean,
        override val register: MyHoldingPrefill?,
    ) : BuyAdvice() {
        /**
         * True only for Live; ManagerNoLive and ManagerBuy both count as not live.
         */
        val live: Boolean get() = basis == BuyBasis.Live
    }

    /** No advice to show and nothing to pre-fill. */
    object None : BuyAdvice()
}
