package com.lanvinix.marketpulse.v6.edit

import com.lanvinix.marketpulse.util.TextEntity

/**
 * Rich paste: re-attaches formatting entities to text that was just pasted, as long as
 * the pasted range in the document still holds exactly the pasted text.
 */
object RichPaste {

    /**
     * The entities shifted onto the pasted range, or an empty list to stamp nothing.
     *
     * Empty when there are no entities, when the range falls outside [text], or when the
     * text at `[start, start + pasted.length)` is not the pasted text.
     */
    fun place(
        text: String,
        start: Int,
        pasted: String,
        entities: List<TextEntity>,
    ): List<TextEntity> {
        // A paste that would run past the end of the text stamps nothing, and so does an empty
        // entity list.
        if (entities.isEmpty() || start < 0 || start + pasted.length > text.length) {
            return emptyList()
        }
        // The range must still hold exactly the pasted text.
        if (!text.regionMatches(start, pasted, 0, pasted.length)) return emptyList()
        // Entity offsets are relative to the pasted text, so an entity at offset 2 pasted at start
        // 10 lands at offset 12.
        return entities.map { it.copy(offset = it.offset + start) }
    }
}
