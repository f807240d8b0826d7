/*
 * Holds a rich-text field's text, selection and formatting entities as Compose state, and keeps
 * the entities in step with edits. Each field change goes through onValueChange, which shifts
 * entities across the edit before storing the new value. The format method toggles or clears a
 * style over a range, or for links records a pending linkRequest. That request lasts until
 * applyLink, removeLink, cancelLink or reset clears it.
 */
package com.lanvinix.marketpulse.v6.edit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.lanvinix.marketpulse.util.EntityType
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity

/**
 * The rich-text compose surface: a [TextFieldValue] (selection included) plus the entity set,
 * behind a single mutation surface the formatting toolbar drives.
 */
class RichTextState(text: String = "", entities: List<TextEntity> = emptyList()) {
    /**
     * The caret starts collapsed at the end of the initial text.
     */
    var value: TextFieldValue by mutableStateOf(TextFieldValue(text, TextRange(text.length)))
    var entities: List<TextEntity> by mutableStateOf(Rich.normalize(text, entities))
    internal var linkRequest: RichLinkRequest? by mutableStateOf<RichLinkRequest?>(null)
        private set

    val text: String get() = value.text
    val isBlank: Boolean get() = value.text.isBlank()

    fun reset(text: String, entities: List<TextEntity>) {
        value = TextFieldValue(text, TextRange(text.length))
        this.entities = Rich.normalize(text, entities)
        linkRequest = null
    }

    fun clear() = reset("", emptyList())

    /** Every field change routes here: keep the caret, shift the entities across the edit. */
    fun onValueChange(nv: TextFieldValue) {
        val old = value.text
        if (nv.text != old) {
            // The shift runs before value is replaced because it needs the old text; a caret
            // position is passed only when the new selection is collapsed, otherwise null.
            entities = Rich.shiftForEdit(
                old, nv.text, entities,
                if (nv.selection.collapsed) nv.selection.end else null
            )
        }
        // A change that only moves the selection skips the shift and just stores the new value.
        value = nv
    }

    /** Trimmed text + its entities. */
    fun content(): RichContent {
        val (t, ents) = Rich.trimWithEntities(value.text, entities)
        return RichContent(t, ents)
    }

    internal fun format(format: RichFormat, start: Int, end: Int) {
        when (format) {
            RichFormat.Plain -> entities = Rich.clear(text, entities, start, end)
            RichFormat.Link -> linkRequest = RichLinkRequest.of(text, entities, start, end)
            else -> format.type?.let {
                entities = Rich.toggle(text, entities, it, start, end)
            }
        }
    }

    internal fun applyLink(raw: String) {
        val request = linkRequest ?: return
        val url = Rich.linkInput(raw)
        // The link is set only when the input yields a URL and the request still fits the current
        // text; the request is dropped either way.
        if (url != null && request.stillOn(text)) {
            entities = Rich.setLink(text, entities, request.start, request.end, url)
        }
        linkRequest = null
    }

    internal fun removeLink() {
        val request = linkRequest ?: return
        // The text may have shrunk since the request, so its end is checked against the current
        // length.
        if (request.end <= text.length) {
            entities = Rich.removeLinks(text, entities, request.start, request.end)
        }
        linkRequest = null
    }

    internal fun cancelLink() { linkRequest = null }

    /** Place pasted formatting into the field at [start]. No-op when nothing was placed. */
    internal fun addPasted(start: Int, pasted: String, pastedEntities: List<TextEntity>) {
        val placed = RichPaste.place(text, start, pasted, pastedEntities)
        // Placed entities are merged with the existing set and normalized together.
        if (placed.isNotEmpty()) entities = Rich.normalize(text, entities + placed)
    }
}
