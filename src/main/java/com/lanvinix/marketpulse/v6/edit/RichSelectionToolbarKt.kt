@file:JvmName("RichSelectionToolbarKt")

package com.lanvinix.marketpulse.v6.edit

import android.graphics.Typeface

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** The formatting entries the menu puts in its overflow, in the order they are shown. */
internal val OVERFLOW_TAIL: List<RichFormat> = listOf(
    RichFormat.Bold, RichFormat.Italic, RichFormat.Mono,
    RichFormat.Strike, RichFormat.Underline, RichFormat.Link, RichFormat.Plain,
)

private const val FORMAT_ID_BASE = 0x5200

/**
 * Regular and bold faces of [family] for the menu labels. A weight that can't be resolved
 * to a Typeface is null.
 */
fun labelFonts(resolver: FontFamily.Resolver, family: FontFamily): LabelFonts {
    // One weight as a Typeface, or null when resolving fails or yields something else.
    fun one(weight: FontWeight): Typeface? =
        try {
            // resolve returns a State whose value need not be a Typeface; anything else counts as
            // unresolved.
            resolver.resolve(family, weight).value as? Typeface
        } catch (e: Exception) {
            // A failing weight yields null, so its labels fall back to the default font or, for
            // bold, a bold style flag.
            null
        }

    return LabelFonts(
        regular = one(FontWeight.Normal),
        bold = one(FontWeight.Bold),
    )
}
