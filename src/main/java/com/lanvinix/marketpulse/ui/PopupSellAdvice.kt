/*
 * Sealed set of popup sell-advice outcomes (none, too small, a percent, or shares), so a `when`
 * over it can cover every case.
 */
package com.lanvinix.marketpulse.ui

sealed class PopupSellAdvice {
    object None : PopupSellAdvice()
    data class TooSmall(val mine: Double) : PopupSellAdvice()
    data class Percent(val percent: Double, val fullExit: Boolean) : PopupSellAdvice()
    data class Shares(
        val mine: Double,
        val sell: Double,
        val fullExit: Boolean,
        val percent: Double
    ) : PopupSellAdvice()
}
