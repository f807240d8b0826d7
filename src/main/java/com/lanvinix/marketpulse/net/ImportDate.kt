package com.lanvinix.marketpulse.net

/** The import-date field, normalized: a parsed epoch-ms time ([At]), a blank field ([Empty]) or an
 *  unparseable one ([Invalid]). */
sealed interface ImportDate {
    data class At(val ms: Long) : ImportDate
    /**
     * A blank field and an unparseable one stay separate states.
     */
    data object Empty : ImportDate
    data object Invalid : ImportDate
}
