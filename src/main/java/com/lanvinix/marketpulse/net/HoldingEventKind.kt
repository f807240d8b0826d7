package com.lanvinix.marketpulse.net

/**
 * Renaming an entry leaves parsing intact; changing a key string changes what of() accepts.
 */
enum class HoldingEventKind(val key: String) {
    CapitalIncrease("CAPITAL_INCREASE"),
    CashDividend("CASH_DIVIDEND"),
    Both("BOTH"),
    RightsPaid("RIGHTS_PAID"),
    RightsSold("RIGHTS_SOLD");

    /** Does this event need a quantity? */
    val needsQuantity: Boolean
        get() = this == CapitalIncrease || this == Both || this == RightsPaid

    /** Does this event move cash? */
    val needsCash: Boolean
        get() = this != CapitalIncrease

    /** True when the event's cash is outgoing. */
    val cashIsOutgoing: Boolean
        get() = this == RightsPaid

    /** True for the rights events. */
    val isRights: Boolean
        get() = this == RightsPaid || this == RightsSold

    companion object {
        /**
         * Null, blank or unknown input yields null; matching is exact and case-sensitive against
         * key, not the entry name.
         */
        fun of(v: String?): HoldingEventKind? =
            v?.takeIf { it.isNotBlank() }?.let { s -> entries.firstOrNull { it.key == s } }
    }
}
