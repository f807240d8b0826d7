/*
 * Styles the raw editor text in place. Entities are first normalized against the current text,
 * plain links are detected, and then an annotated string is built in editor mode. The characters
 * never change, so the offset mapping is always identity.
 */
package com.lanvinix.marketpulse.v6.edit

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.RichColors
import com.lanvinix.marketpulse.util.RichMode
import com.lanvinix.marketpulse.util.TextEntity

/** حالت ادیتور: رندر زندهٔ قالب‌ها و لینک‌ها روی همان متن خام. */
class RichEditorTransformation(
    private val entities: List<TextEntity>,
    private val colors: RichColors,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        val ents = Rich.normalize(source, entities)
        val links = Rich.detectLinks(source)
        // When there is nothing to style, the input is returned unchanged and no annotation is
        // built.
        if (ents.isEmpty() && links.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        return TransformedText(
            Rich.annotate(source, 0, source.length, ents, links, colors, RichMode.Editor),
            OffsetMapping.Identity,
        )
    }

    /**
     * Equality by entities and colors makes two separately built instances with the same inputs
     * compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is RichEditorTransformation && other.entities == entities && other.colors == colors

    override fun hashCode(): Int = entities.hashCode() * 31 + colors.hashCode()
}
