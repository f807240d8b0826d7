package com.lanvinix.marketpulse.net

/** Display text for a holding event. [guess] and [unknownNote] are optional; [buttons] maps a verb
 *  to its label. */
data class HoldingEventText(
    val title: String,
    val body: String,
    val guess: String?,
    val checkBroker: String,
    val hintEstimate: String,
    val buttons: Map<String, String>,
    val unknownNote: String?,
)
