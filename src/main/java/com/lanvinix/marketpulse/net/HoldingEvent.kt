package com.lanvinix.marketpulse.net

data class HoldingEvent(
    val id: String,
    val symbol: String,
    val session: String,
    val status: String,
    val card: HoldingEventCardKind,
    val revision: Int?,
    val collapsed: Boolean,
    val chip: String?,
    val needsAnswer: Boolean,
    val factor: Double,
    val anchorPrice: Double,
    val refPrice: Double,
    val suggestedPercent: Double?,
    val rawPercent: Double?,
    val percentExact: Boolean,
    val q0: Double,
    val q1Suggested: Double?,
    val buyPriceRial: Double,
    val costToman: Double,
    val kind: HoldingEventKind?,
    val kindLabel: String?,
    val resultNote: String?,
    val rights: HoldingEventRights?,
    val text: HoldingEventText,
    val options: List<HoldingEventOption>,
) {
    /// True when the event carries a rights record.
    val rightsSeen: Boolean get() = rights != null

    /// Option with a given kind (null if none).
    fun optionOf(k: HoldingEventKind): HoldingEventOption? =
        options.firstOrNull { it.kind == k }

    /// A field suggestion of this option; when the option has no such field, falls back to the rights estimates or `q1Suggested`.
    fun suggestionOf(k: HoldingEventKind, key: String): Double? {
        // A matching field ends the lookup with its own suggestion; the fallbacks below apply only
        // when the option or the key is absent.
        optionOf(k)?.fields?.firstOrNull { it.key == key }?.let { return it.suggested }
        // Only "cashOut" reads rights whatever the kind; "newQty" uses q1Suggested for non-rights
        // kinds, and unknown keys give null.
        return when (key) {
            "cashIn" -> if (k.isRights) rights?.estCashInToman else null
            "newQty" -> if (k.isRights) rights?.estNewQty else q1Suggested
            "cashOut" -> rights?.estCashOutToman
            else -> null
        }
    }
}
