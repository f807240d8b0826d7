package com.lanvinix.marketpulse.v6.edit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity

/**
 * Remembers the last styled copy in process memory: the system clipboard only
 * gets the plain text, the entities are kept here.
 */
internal object RichClipboard {
    private var text: String? = null
    private var entities: List<TextEntity> = emptyList()

    internal fun keep(text: String, entities: List<TextEntity>) {
        this.text = text
        // Entities are normalized against the text at store time.
        this.entities = Rich.normalize(text, entities)
    }

    /** The stored styled copy, or null when no styled text was kept. */
    internal fun peek(): Pair<String, List<TextEntity>>? {
        val stored = text ?: return null
        // Text kept without entities counts as a plain copy and reads as nothing stored.
        return if (entities.isEmpty()) null else stored to entities
    }

    fun copy(context: Context, text: String, entities: List<TextEntity>): Boolean {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        return try {
            cm.setPrimaryClip(ClipData.newPlainText("text", text))
            // Stored only after the system clipboard accepted the text. On failure, the previous
            // copy stays.
            keep(text, entities)
            true
        } catch (e: Exception) {
            false
        }
    }
}
