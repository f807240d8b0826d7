/*
 * Holds the app's color palette as Compose state, so UI that reads it redraws when the theme
 * changes. Two built-in PalScheme values, one dark and one light, serve as bases; server-supplied
 * color maps keyed by field name can override any field for each mode. applyScheme picks the mode,
 * applyServerColors stores overrides for both modes, and resetServerColors drops them. Each of
 * them rebuilds the effective scheme through merged and writes it to the one state-backed scheme
 * property. The getters on Pal forward to that scheme, while the accent helpers map an accent to a
 * light-mode variant and match a stored ARGB int back to an option.
 */
package com.lanvinix.marketpulse.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Built-in dark base, also the initial scheme. Values are ARGB with alpha in the top byte, so
 * entries whose top byte is below FF, such as the green and red fills and the scrims, are
 * translucent and rely on the surface drawn beneath them.
 */
private val DarkScheme = PalScheme(
    appBg = Color(0xFF151E27), headerBg = Color(0xFF1D2733),
    card = Color(0xFF1D2733), inner = Color(0xFF232E3B),
    tile = Color(0xFF222D39), input = Color(0xFF242F3D),
    sheet = Color(0xFF1F2A37), avatar = Color(0xFF2A3644),
    pill = Color(0xFF283442), circle = Color(0xFF26313E),
    line = Color(0xFF28323E), border = Color(0xFF2C3743),
    borderSoft = Color(0xFF26303C), borderInput = Color(0xFF5E6B79),
    borderStrong = Color(0xFF6A7787), borderChipOn = Color(0xFF7A8796),
    borderGold = Color(0xFF5C4E2E), borderGreen = Color(0xFF2F5A40),
    borderRed = Color(0xFF5A3236), borderPostNew = Color(0xFF3A5A3C),
    borderPostDone = Color(0xFF2F4A5C), borderToast = Color(0xFF3D7A5C),
    text = Color(0xFFF3F6F9), body = Color(0xFFD6DDE4),
    soft = Color(0xFFB9C3CD), avatarFg = Color(0xFFD2DAE3),
    pillFg = Color(0xFFB6C0CA), muted = Color(0xFF93A0AD),
    muted2 = Color(0xFF8C99A6), muted3 = Color(0xFF8592A0),
    navOff = Color(0xFF8592A0), chipOffFg = Color(0xFFA3AEBA),
    ink = Color(0xFFFFFFFF), whiteSoft = Color(0xFFE4EAF0),
    // Semantic
    green = Color(0xFF4CC266), red = Color(0xFFF0686D),
    redSoft = Color(0xFFF38E91), greenSoft = Color(0xFF9AD7A9),
    greenBg = Color(0x1F4CC266), greenBgWeak = Color(0x144CC266),
    redBg = Color(0x1FF0686D), redBgWeak = Color(0x14F0686D),
    chipOffBg = Color(0xFF26313E), chipFlatOnBg = Color(0xFF2E3A48),
    quickChipBg = Color(0xFF26313E), actionBtnBg = Color(0xFF26313E),
    track = Color(0xFF2B3644), waveOff = Color(0xFF4F5D6D),
    grip = Color(0xFF46525F), placeholderA = Color(0xFF222D39),
    placeholderB = Color(0xFF27333F), scrim = Color(0xBD06090E),
    scrimHeavy = Color(0xF005070B),
)

/**
 * Built-in light base with the same fields as the dark one. ink stays white in both modes, while
 * whiteSoft here takes the same value as text, so it reads as dark text on light surfaces.
 */
private val LightScheme = PalScheme(
    appBg = Color(0xFFF1F1F3), headerBg = Color(0xFFFFFFFF),
    card = Color(0xFFFFFFFF), inner = Color(0xFFF4F4F6),
    tile = Color(0xFFF6F7F8), input = Color(0xFFF1F1F3),
    sheet = Color(0xFFFFFFFF), avatar = Color(0xFFE8EBEF),
    pill = Color(0xFFEEF0F3), circle = Color(0xFFEFF1F4),
    line = Color(0xFFE9EAEC), border = Color(0xFFE4E6E9),
    borderSoft = Color(0xFFECEDEF), borderInput = Color(0xFF8D9196),
    borderStrong = Color(0xFF7C8186), borderChipOn = Color(0xFF6E7378),
    borderGold = Color(0xFFE3C36F), borderGreen = Color(0xFFA8DCBC),
    borderRed = Color(0xFFEBA9A9), borderPostNew = Color(0xFFC9E4C5),
    borderPostDone = Color(0xFFC8D8E8), borderToast = Color(0xFF8CC7A6),
    text = Color(0xFF1A1D21), body = Color(0xFF2C3036),
    soft = Color(0xFF474C52), avatarFg = Color(0xFF2F3A48),
    pillFg = Color(0xFF4A5057), muted = Color(0xFF5F6469),
    muted2 = Color(0xFF666B70), muted3 = Color(0xFF6D7176),
    navOff = Color(0xFF6D7176), chipOffFg = Color(0xFF4E5359),
    ink = Color(0xFFFFFFFF), whiteSoft = Color(0xFF1A1D21),
    // Semantic
    green = Color(0xFF1B8040), red = Color(0xFFC9302C),
    redSoft = Color(0xFFD0413D), greenSoft = Color(0xFF2E7D4F),
    greenBg = Color(0x1F2BA84A), greenBgWeak = Color(0x142BA84A),
    redBg = Color(0x1FE5484D), redBgWeak = Color(0x14E5484D),
    chipOffBg = Color(0xFFEEF0F3), chipFlatOnBg = Color(0xFFE1E6EC),
    quickChipBg = Color(0xFFEEF0F3), actionBtnBg = Color(0xFFEFF1F4),
    track = Color(0xFFE6E8EB), waveOff = Color(0xFFA3ACB7),
    grip = Color(0xFFCDD2D8), placeholderA = Color(0xFFEEF1F5),
    placeholderB = Color(0xFFE3E8EE), scrim = Color(0x730F172A),
    scrimHeavy = Color(0xF7F4F6FA),
)

/** Reactive theme colors: composables reading from here recompose when the
 *  scheme or the server colors change. */
object Pal {
    /** Effective base scheme: the built-in palette for the active mode, overridden
     *  by any server colors for that mode. */
    internal var scheme: PalScheme by mutableStateOf(DarkScheme)
        // Only applyScheme, applyServerColors and resetServerColors write this, so every palette
        // change goes through a state write that Compose can observe.
        private set
    // Keys are matched against PalScheme field names in merged; keys that match no field are
    // ignored, and missing keys fall back to the base color.
    private var darkOverride: Map<String, Color> = emptyMap()
    private var lightOverride: Map<String, Color> = emptyMap()

    // Derived from lastDark, a plain field rather than state, so reading isLight alone does not
    // make a composable recompose; only reads of scheme do.
    internal val isLight: Boolean get() = (!lastDark)
    // Starts true to match the initial DarkScheme, so server colors applied before any applyScheme
    // call merge into the dark palette.
    private var lastDark = true

    // Records the mode first, so later applyServerColors and resetServerColors calls merge for
    // this same mode.
    internal fun applyScheme(dark: Boolean) {
        lastDark = dark
        val next = merged(dark)
        // The write is skipped when the merged result equals the current scheme, so re-applying
        // the same mode triggers no recomposition.
        if (scheme != next) scheme = next
    }

    /** Stores the server colors for BOTH modes; the active one re-merges now,
     *  the other when that mode is selected. */
    internal fun applyServerColors(dark: Map<String, Color>, light: Map<String, Color>) {
        // Both maps are kept even though only one is active, so switching mode later through
        // applyScheme picks up that mode's server colors without another call here.
        darkOverride = dark
        lightOverride = light
        val next = merged(lastDark)
        if (scheme != next) scheme = next
    }

    /** Drops the server colors and falls back to the built-in palette. */
    internal fun resetServerColors() {
        // Returns early when there is nothing to drop; otherwise scheme is always reassigned, even
        // if the result equals the current value.
        if (darkOverride.isEmpty() && lightOverride.isEmpty()) return
        darkOverride = emptyMap()
        lightOverride = emptyMap()
        scheme = merged(lastDark)
    }

    // Takes each field from the override map when present, else from the base. With an empty map
    // the base instance itself is returned. Example: in dark mode with overrides {"card": X},
    // every field equals DarkScheme except card, which becomes X.
    private fun merged(dark: Boolean): PalScheme {
        val base = if (dark) DarkScheme else LightScheme
        val ov = if (dark) darkOverride else lightOverride
        if (ov.isEmpty()) return base
        // The elvis operator means only an absent key (a null lookup) falls back; any color
        // present in the map wins.
        fun pick(c: Color?, d: Color) = c ?: d
        // Arguments are positional, so their order must match PalScheme's constructor exactly; a
        // field added to PalScheme needs a pick in the same position here, or colors land in the
        // wrong slots.
        return PalScheme(
            pick(ov["appBg"], base.appBg), pick(ov["headerBg"], base.headerBg), pick(ov["card"], base.card),
            pick(ov["inner"], base.inner), pick(ov["tile"], base.tile), pick(ov["input"], base.input),
            pick(ov["sheet"], base.sheet), pick(ov["avatar"], base.avatar), pick(ov["pill"], base.pill),
            pick(ov["circle"], base.circle), pick(ov["line"], base.line), pick(ov["border"], base.border),
            pick(ov["borderSoft"], base.borderSoft), pick(ov["borderInput"], base.borderInput),
            pick(ov["borderStrong"], base.borderStrong), pick(ov["borderChipOn"], base.borderChipOn),
            pick(ov["borderGold"], base.borderGold), pick(ov["borderGreen"], base.borderGreen),
            pick(ov["borderRed"], base.borderRed), pick(ov["borderPostNew"], base.borderPostNew),
            pick(ov["borderPostDone"], base.borderPostDone), pick(ov["borderToast"], base.borderToast),
            pick(ov["text"], base.text), pick(ov["body"], base.body), pick(ov["soft"], base.soft),
            pick(ov["avatarFg"], base.avatarFg), pick(ov["pillFg"], base.pillFg), pick(ov["muted"], base.muted),
            pick(ov["muted2"], base.muted2), pick(ov["muted3"], base.muted3), pick(ov["navOff"], base.navOff),
            pick(ov["chipOffFg"], base.chipOffFg), pick(ov["ink"], base.ink),
            pick(ov["whiteSoft"], base.whiteSoft),
            pick(ov["green"], base.green), pick(ov["red"], base.red), pick(ov["redSoft"], base.redSoft),
            pick(ov["greenSoft"], base.greenSoft), pick(ov["greenBg"], base.greenBg),
            pick(ov["greenBgWeak"], base.greenBgWeak), pick(ov["redBg"], base.redBg),
            pick(ov["redBgWeak"], base.redBgWeak), pick(ov["chipOffBg"], base.chipOffBg),
            pick(ov["chipFlatOnBg"], base.chipFlatOnBg), pick(ov["quickChipBg"], base.quickChipBg),
            pick(ov["actionBtnBg"], base.actionBtnBg), pick(ov["track"], base.track),
            pick(ov["waveOff"], base.waveOff), pick(ov["grip"], base.grip),
            pick(ov["placeholderA"], base.placeholderA), pick(ov["placeholderB"], base.placeholderB),
            pick(ov["scrim"], base.scrim), pick(ov["scrimHeavy"], base.scrimHeavy),
        )
    }

    // App backgrounds
    val appBg: Color get() = scheme.appBg
    // Every getter reads scheme on each access, so callers should read these during composition
    // rather than cache them, or they will miss theme and server-color changes.
    val headerBg: Color get() = scheme.headerBg
    // Surfaces
    val card: Color get() = scheme.card
    val inner: Color get() = scheme.inner
    val tile: Color get() = scheme.tile
    val input: Color get() = scheme.input
    val sheet: Color get() = scheme.sheet
    val avatar: Color get() = scheme.avatar
    val pill: Color get() = scheme.pill
    val circle: Color get() = scheme.circle
    // Lines & borders
    val line: Color get() = scheme.line
    val border: Color get() = scheme.border
    val borderSoft: Color get() = scheme.borderSoft
    val borderInput: Color get() = scheme.borderInput
    val borderStrong: Color get() = scheme.borderStrong
    val borderChipOn: Color get() = scheme.borderChipOn
    val borderGold: Color get() = scheme.borderGold
    val borderGreen: Color get() = scheme.borderGreen
    val borderRed: Color get() = scheme.borderRed
    val borderPostNew: Color get() = scheme.borderPostNew
    val borderPostDone: Color get() = scheme.borderPostDone
    val borderToast: Color get() = scheme.borderToast
    // Text
    val text: Color get() = scheme.text
    val body: Color get() = scheme.body
    val soft: Color get() = scheme.soft
    val avatarFg: Color get() = scheme.avatarFg
    val pillFg: Color get() = scheme.pillFg
    val muted: Color get() = scheme.muted
    val muted2: Color get() = scheme.muted2
    val muted3: Color get() = scheme.muted3
    val navOff: Color get() = scheme.navOff
    val chipOffFg: Color get() = scheme.chipOffFg
    // Unlike most colors, ink has the same value in both built-in schemes; only a server override
    // can change it.
    val ink: Color get() = scheme.ink
    val whiteSoft: Color get() = scheme.whiteSoft
    // Semantic (direction)
    val green: Color get() = scheme.green
    val red: Color get() = scheme.red
    val redSoft: Color get() = scheme.redSoft
    val greenSoft: Color get() = scheme.greenSoft
    // Fills
    val greenBg: Color get() = scheme.greenBg
    val greenBgWeak: Color get() = scheme.greenBgWeak
    val redBg: Color get() = scheme.redBg
    val redBgWeak: Color get() = scheme.redBgWeak
    val chipOffBg: Color get() = scheme.chipOffBg
    val chipFlatOnBg: Color get() = scheme.chipFlatOnBg
    val quickChipBg: Color get() = scheme.quickChipBg
    val actionBtnBg: Color get() = scheme.actionBtnBg
    // Progress / vis
    val track: Color get() = scheme.track
    val waveOff: Color get() = scheme.waveOff
    val grip: Color get() = scheme.grip
    val placeholderA: Color get() = scheme.placeholderA
    val placeholderB: Color get() = scheme.placeholderB
    // Overlays
    val scrim: Color get() = scheme.scrim
    val scrimHeavy: Color get() = scheme.scrimHeavy

    // ---- Accent theming ----

    /** The selectable accent colors; the first one is the default. */
    val AccentOptions: List<Color> = listOf(
        Color(0xFF4A8BD8), Color(0xFF2E9AA3), Color(0xFF3E9B57),
        Color(0xFFA97A22), Color(0xFF8A6BE0), Color(0xFFD5545A),
    )

    /** The fallback accent, used when no valid accent is given. */
    val AccentDefault: Color = AccentOptions[0]

    /** Light-theme variants of the [AccentOptions] colors, used by [accentFor]. */
    private val AccentLight: Map<Color, Color> = mapOf(
        AccentOptions[0] to Color(0xFF2E89E5L),
        AccentOptions[1] to Color(0xFF11818AL),
        AccentOptions[2] to Color(0xFF23853FL),
        AccentOptions[3] to Color(0xFFA87410L),
        AccentOptions[4] to Color(0xFF7350D6L),
        AccentOptions[5] to Color(0xFFC9393FL),
    )

    /** On light themes, maps a known accent to its light variant; other accents
     *  and dark themes pass through unchanged. */
    fun accentFor(accent: Color, dark: Boolean): Color {
        // Dark themes use the accent as given, with no lookup.
        if (dark) return accent
        // The lookup needs an exact Color match. Example: accentFor(AccentOptions[2], false)
        // returns 0xFF23853F, while any color not in AccentOptions, even a near one, is returned
        // unchanged.
        return AccentLight[accent] ?: accent
    }

    /** Matches a raw ARGB value to one of [AccentOptions]; [AccentDefault] on null
     *  or an unknown value. */
    fun accentFromArgb(argb: Int?): Color =
        AccentOptions.firstOrNull { argb != null && it.toArgb() == argb } ?: AccentDefault

    // Semantic up/down by sign
    fun sign(x: Double): Color = if (x >= 0) green else red
    // Zero counts as up, so sign(0.0) and signBg(0.0) give the green variants. NaN fails the >=
    // test and gets the red variants.
    fun signBg(x: Double): Color = if (x >= 0) greenBg else redBg
}
