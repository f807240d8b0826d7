package com.lanvinix.marketpulse.util

/** One piece of structured formatting over the text, covering [offset] until [end]. */
data class TextEntity(
    val type: EntityType,
    val offset: Int,
    val length: Int,
    val url: String? = null,
) {
    /**
     * Offset 3 with length 4 gives 7; recomputed on each read.
     */
    val end: Int get() = offset + length
}
