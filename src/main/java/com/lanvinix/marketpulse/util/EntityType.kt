package com.lanvinix.marketpulse.util

/**
 * Each wire string must stay unique, because of() returns the first match.
 */
enum class EntityType(val wire: String) {
    Bold("bold"),
    Italic("italic"),
    Mono("mono"),
    Strike("strike"),
    Underline("underline"),
    Spoiler("spoiler"),
    Quote("quote"),
    Link("link");

    companion object {
        /** Maps a wire name to the typed variant, or null if none matches. */
        fun of(raw: String?): EntityType? = entries.firstOrNull { it.wire == raw }
    }
}
