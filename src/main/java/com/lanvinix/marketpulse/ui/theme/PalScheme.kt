package com.lanvinix.marketpulse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One full palette (dark or light) behind [Pal]. The parameter order is the order Pal's merge
 * passes them in, and the property names are the keys of the server color overrides.
 */
data class PalScheme(
    // App backgrounds
    val appBg: Color, val headerBg: Color,
    // Surfaces
    val card: Color, val inner: Color, val tile: Color, val input: Color, val sheet: Color,
    val avatar: Color, val pill: Color, val circle: Color,
    // Lines & borders
    val line: Color, val border: Color, val borderSoft: Color, val borderInput: Color,
    val borderStrong: Color, val borderChipOn: Color, val borderGold: Color, val borderGreen: Color,
    val borderRed: Color, val borderPostNew: Color, val borderPostDone: Color, val borderToast: Color,
    // Text
    val text: Color, val body: Color, val soft: Color, val avatarFg: Color, val pillFg: Color,
    val muted: Color, val muted2: Color, val muted3: Color, val navOff: Color, val chipOffFg: Color,
    val ink: Color, val whiteSoft: Color,
    // Semantic (direction)
    val green: Color, val red: Color, val redSoft: Color, val greenSoft: Color,
    // Fills
    val greenBg: Color, val greenBgWeak: Color, val redBg: Color, val redBgWeak: Color,
    val chipOffBg: Color, val chipFlatOnBg: Color, val quickChipBg: Color, val actionBtnBg: Color,
    // Progress / vis
    val track: Color, val waveOff: Color, val grip: Color, val placeholderA: Color, val placeholderB: Color,
    // Overlays
    val scrim: Color, val scrimHeavy: Color,
)
