/*
 * Shared string constants for the new-quantity, cash-in and cash-out field keys.
 */
package com.lanvinix.marketpulse.net

/** Well-known field keys. */
object HoldingEventFieldKey {
    const val NEW_QTY = "newQty"
    const val CASH_IN = "cashIn"
    const val CASH_OUT = "cashOut"
}
