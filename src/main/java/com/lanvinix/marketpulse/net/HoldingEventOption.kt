package com.lanvinix.marketpulse.net

/** One event-type option the user can pick, with a label and hint. */
data class HoldingEventOption(
    val kind: HoldingEventKind,
    val label: String,
    val hint: String,
    val fields: List<HoldingEventField>,
)
