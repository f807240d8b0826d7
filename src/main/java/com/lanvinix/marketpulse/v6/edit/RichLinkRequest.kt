package com.lanvinix.marketpulse.v6.edit

import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import kotlin.math.max
import kotlin.math.min

/**
 * What the link dialog needs, captured when the link is requested: the selected range,
 * its text, and the url to prefill.
 */
data class RichLinkRequest(
    val start: Int,
    val end: Int,
    val selected: String,
    val initialUrl: String,
    /** Whether the range already carries a link entity, as opposed to a guessed url. */
    val hasLink: Boolean,
) {
    /** True while the captured range still holds the captured text. */
    fun stillOn(text: String): Boolean =
        end <= text.length && text.substring(start, end) == selected

    companion object {
        /** Build from the live state, resolving or guessing the initial url; null for an empty range. */
        fun of(text: String, entities: List<TextEntity>, start: Int, end: Int): RichLinkRequest? {
            // The selection can arrive reversed or past the end of the text; it is ordered and
            // clamped first, so start 7 and end 3 on an 11-character text give lo 3 and hi 7.
            val lo = min(start, end).coerceIn(0, text.length)
            val hi = max(start, end).coerceIn(0, text.length)
            if (hi <= lo) return null
            val selected = text.substring(lo, hi)
            // A link already on the range wins over a url guessed from the selected text; with
            // neither, the prefill is an empty string.
            val link = Rich.linkIn(entities, lo, hi)
            return RichLinkRequest(
                start = lo,
                end = hi,
                selected = selected,
                initialUrl = link?.url ?: Rich.linkGuess(selected) ?: "",
                hasLink = link != null,
            )
        }
    }
}
