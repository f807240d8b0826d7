package com.lanvinix.marketpulse.net

import java.util.Locale

enum class HoldingEventCardKind(val key: String) {
    New("NEW"), Rights("RIGHTS"), Fix("FIX"), None("NONE");

    companion object {
        /** Matches the trimmed, upper-cased key; unknown or null values map to [None]. */
        fun of(v: String?): HoldingEventCardKind {
            // Locale.US keeps upper-casing locale-independent; empty input matches no key, giving
            // None.
            val s = v?.trim()?.uppercase(Locale.US).orEmpty()
            return entries.firstOrNull { it.key == s } ?: None
        }
    }
}
