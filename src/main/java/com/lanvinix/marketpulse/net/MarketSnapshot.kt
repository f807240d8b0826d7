/*
 * Groups seven nullable market figures, such as index levels and their changes, into one value.
 */
package com.lanvinix.marketpulse.net

data class MarketSnapshot(
    val totalIndex: Double?,
    val totalIndexChange: Double?,
    val equalIndex: Double?,
    val equalIndexChange: Double?,
    val netFlowB: Double?,
    val retailValueB: Double?,
    val buyPower: Double?,
)
