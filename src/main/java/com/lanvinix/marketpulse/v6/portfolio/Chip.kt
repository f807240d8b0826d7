package com.lanvinix.marketpulse.v6.portfolio

/** A small atomic token carrying its display [text]. */
internal sealed class Chip(val text: String) {
    /**
     * Each kind carries only its text, so callers tell them apart by type.
     */
    class NoBasket(text: String) : Chip(text)
    class Invalid(text: String) : Chip(text)
    class Blocked(text: String) : Chip(text)
    class Weight(text: String) : Chip(text)
}
