package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.net.PurchasePlan

/** State of the pick action: loading, retry, a status message or a purchase of a plan. */
internal sealed interface PickAction {
    /**
     * Data objects are singletons, so Loading and Retry carry no state and compare equal.
     */
    data object Loading : PickAction
    data object Retry : PickAction
    data class Status(val text: String, val good: Boolean) : PickAction
    data class Buy(val plan: PurchasePlan, val label: String) : PickAction
}
