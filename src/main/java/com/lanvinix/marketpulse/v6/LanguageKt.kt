@file:JvmName("LKt")

package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.Composable

@Composable
fun tr(fa: String, en: String): String = if (L.isFa) fa else en

// Persian (U+06F0–06F9) and Arabic-Indic (U+0660–0669) digits become Latin
// digits; the Arabic thousands separator, decimal separator and percent sign
// become ',', '.' and '%'. Text without any of them is returned unchanged.
fun latinDigits(text: String): String {
    // Returns the same instance when nothing needs converting, so the common all-Latin case skips
    // building a new string.
    if (text.none {
            (it.code in 0x06F0..0x06F9) || (it.code in 0x0660..0x0669) ||
            it == '٬' || it == '٫' || it == '٪'
        }) return text
    return buildString(text.length) {
        for (ch in text) {
            val c = ch.code
            when {
                // Each digit keeps its offset from the block start: U+06F5 minus 0x06F0 is 5, plus
                // '0' gives '5'.
                c in 0x06F0..0x06F9 -> append((c - 0x06F0 + '0'.code).toChar())
                c in 0x0660..0x0669 -> append((c - 0x0660 + '0'.code).toChar())
                c == '٬'.code -> append(',')
                c == '٫'.code -> append('.')
                c == '٪'.code -> append('%')
                else -> append(ch)
            }
        }
    }
}
