package com.lanvinix.marketpulse.v6.promo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.theme.Pal

/** Gold palette for promo surfaces, following the light/dark theme. */
internal object PromoColors {
    /**
     * Getters re-read Pal.isLight on each access, so a theme switch applies without restarting.
     */
    val gold1: Color get() = if (Pal.isLight) Color(0xFFF7CB52) else Color(0xFFE8BC4E)
    val gold2: Color get() = if (Pal.isLight) Color(0xFFE29B26) else Color(0xFFC88A26)
    /**
     * The same dark ink in both themes.
     */
    val goldInk = Color(0xFF3A2500)
    val goldBrush: Brush get() = Brush.linearGradient(listOf(gold1, gold2))
    val wash: Color get() = if (Pal.isLight) Color(0xFFFFF7E4) else Color(0xFF29261A)
    val edge: Color get() = if (Pal.isLight) Color(0x66E3B23C) else Color(0x4DE8BC4E)
}
