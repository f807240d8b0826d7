package com.lanvinix.marketpulse.util

import androidx.compose.ui.graphics.Color

/**
 * Theme colours for rich text ([Rich.annotate], the message view and the editor): links, the
 * code background, quote text and bar, the body text, and the accent with its faint wash.
 */
data class RichColors(
    val link: Color,
    val code: Color,
    val quoteText: Color,
    val quoteBar: Color,
    val text: Color,
    val labelAccent: Color,
    val labelWash: Color,
) {
    /** Background of monospace runs. */
    val codeBg: Color get() = code

    /** Background of quote runs in the editor. */
    val quoteBg: Color get() = quoteBar

    /** A hidden spoiler: a solid block in the text colour. */
    val spoilerBg: Color get() = text

    /** A spoiler in the editor, only tinted with the accent wash. */
    val spoilerEditBg: Color get() = labelWash
}
