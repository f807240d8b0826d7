/*
 * Outcome of a date check: valid, rejected with a message, or incomplete.
 */
package com.lanvinix.marketpulse.v6.profile

sealed interface DateCheck {
    data class Ok(val gregorian: String, val label: String) : DateCheck
    data class Bad(val message: String) : DateCheck
    data object Incomplete : DateCheck
}
