package com.lanvinix.marketpulse.v6

import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.theme.Pal

/**
 * The chat/client palette — a thin alias over the shared [Pal], keeping both layers on one
 * light/dark palette.
 */
object TgC {
    /**
     * These are getters rather than stored values, so each read follows Pal's current light or
     * dark state.
     */
    val bg: Color get() = Pal.headerBg   // surface (header / chrome)
    // The settings grid/list background.
    val groupBg: Color get() = Pal.appBg
    val card: Color get() = Pal.card
    val sep: Color get() = Pal.line
    val text: Color get() = Pal.text
    val text2: Color get() = Pal.muted
    val text3: Color get() = Pal.muted3
    val icon: Color get() = Pal.muted2
    val input: Color get() = Pal.input
    val chip: Color get() = Pal.pill
    /**
     * These per-mode colors aren't in Pal. Each read picks one from Pal.isLight at that moment.
     */
    val badgeMuted: Color get() = if (Pal.isLight) Color(0xFFBEC3C7) else Color(0xFF4C5B6A)
    val press: Color get() = if (Pal.isLight) Color(0x0F1A1D21) else Color(0x14FFFFFF)
    val glass: Color get() = if (Pal.isLight) Color(0xF7FFFFFF) else Color(0xF71F2A37)
    val glassLine: Color get() = if (Pal.isLight) Color(0x0F000000) else Color(0x14FFFFFF)
    val bubble: Color get() = if (Pal.isLight) Color(0xFFFFFFFF) else Color(0xFF232E3B)
    val bubbleOut: Color get() = if (Pal.isLight) Color(0xFFEFFFDE) else Color(0xFF2B5278)
    val bubbleOutMeta: Color get() = if (Pal.isLight) Color(0xFF4FA444) else Color(0xFF7EB8E6)
    // online green, same in both modes
    val online: Color get() = Color(0xFF4BCB1C)
}
