/*
 * Holds an action's optional message, note, warning and revision; every field may be null.
 */
package com.lanvinix.marketpulse.net

data class HoldingEventActionResult(
    val message: String?,
    val note: String?,
    val warning: String?,
    val revision: Int?,
)
