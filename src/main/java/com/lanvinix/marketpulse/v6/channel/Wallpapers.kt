/*
 * Holds a catalogue of wallpaper presets, the vector geometry for each pattern kind, and a
 * composable that paints one look as a full-screen backdrop. Wallpapers.current reads the stored
 * wallpaper id and resolves it through byId to a WallPreset, and each preset carries WallLook
 * values built by look() from packed ARGB longs. WallpaperCanvas takes one WallLook, builds its
 * gradient brushes and a repeating tile shader once per draw cache, and then paints them in a
 * fixed order. patternPath maps every WallPattern to a Path in tile coordinates, and the
 * market-icons case is delegated to marketIconsTile.
 */
package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.v6.V6Prefs
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The wallpaper library: curated looks across seven groups.
 *
 * Each entry carries a light look and, optionally, a dark one.
 */
object Wallpapers {

    /**
     * This matches the id of the first entry in all, which is also what byId falls back to, so the
     * two agree only while "eagle" stays first in the list.
     */
    const val DEFAULT_ID = "eagle"

    /** The preset chosen in preferences. */
    val current: WallPreset get() = byId(V6Prefs.wallpaperId)

    /** Falls back to the first preset when no preset has the given id. */
    fun byId(id: String?): WallPreset = all.firstOrNull { it.id == id } ?: all.first()

    /**
     * Order matters: byId returns the first match, so a duplicate id would hide every later preset
     * with that id, and the first entry doubles as the fallback. Colour arrays hold either one
     * entry, which gives a flat fill, or four entries, which give the gradient and two blooms in
     * WallpaperCanvas.
     */
    val all: List<WallPreset> = listOf(
        // ── طرح (pattern on a tone) ── 13 ──
        WallPreset(
            "eagle", WallGroup.PatLight, "باد شمال", "Northwind",
            look(longArrayOf(0xFFD7E2B6, 0xFF8DBB86, 0xFFD5DA93, 0xFF79AE8C), 0xBD2E5236, WallPattern.Doodles, 0x4735603F),
            look(longArrayOf(0xFF1C2A21, 0xFF2B4433, 0xFF233428, 0xFF344C3A), 0x991A2A20, WallPattern.Doodles, 0x24A8D2AF),
        ),
        WallPreset(
            "eagleBlue", WallGroup.PatLight, "باد شمال آبی", "Blue eagle",
            look(longArrayOf(0xFFCFE2F4, 0xFFA7C8EE, 0xFFC2DCF1, 0xFF8EB3E2), 0xB225426B, WallPattern.Doodles, 0x3D2D4F7A),
            look(longArrayOf(0xFF0D1521, 0xFF16273B, 0xFF142337, 0xFF112031), 0x990B1420, WallPattern.Doodles, 0x21A9C6EA),
        ),
        WallPreset("dots", WallGroup.PatLight, "خال\u200Cخالی", "Polka dots",
            look(longArrayOf(0xFFE3EAF3, 0xFFD3DFF0, 0xFFE6EDF5, 0xFFD8E3F1), 0xBA34465E, WallPattern.Dots, 0x525B7290),
            look(longArrayOf(0xFF111A25, 0xFF182637, 0xFF131E2B, 0xFF0E1620), 0x1AFFFFFF, WallPattern.Dots, 0x299FB4CC)),
        WallPreset("chartPaper", WallGroup.PatLight, "کاغذ نمودار", "Chart paper",
            look(longArrayOf(0xFFEAEFE3, 0xFFE1EAD8, 0xFFEAEFE3, 0xFFE2EADB), 0xBF33492C, WallPattern.Grid, 0x3D5E7D55),
            look(longArrayOf(0xFF111914, 0xFF16241B, 0xFF121C16, 0xFF0E1511), 0x1AFFFFFF, WallPattern.Grid, 0x1C8FCC9A)),
        WallPreset("waves", WallGroup.PatLight, "موج", "Waves",
            look(longArrayOf(0xFFD9EFF3, 0xFFC0E5EE, 0xFFD5EDF0, 0xFFBDDFEA), 0xBD1D4A5C, WallPattern.Waves, 0x3D2E6E80),
            look(longArrayOf(0xFF0D1C22, 0xFF102932, 0xFF0D2128, 0xFF0A1A20), 0x66000000, WallPattern.Waves, 0x1F8FD0E0)),
        WallPreset("honeycomb", WallGroup.PatLight, "کندو", "Honeycomb",
            look(longArrayOf(0xFFF2E9D5, 0xFFEDDCB8, 0xFFF0E5CE, 0xFFE7D6B2), 0xBF5E4620, WallPattern.Hex, 0x388A6A2E),
            look(longArrayOf(0xFF1A1610, 0xFF2A2215, 0xFF211B12, 0xFF16120C), 0x17FFFFFF, WallPattern.Hex, 0x1AE8C990)),
        WallPreset("icons", WallGroup.PatLight, "نمادهای بازار", "Market icons",
            look(longArrayOf(0xFFE5ECF6, 0xFFCFDDF2, 0xFFE1E9F4, 0xFFD2DEF0), 0xBA2E4467, WallPattern.Icons, 0x3D3D5A85),
            look(longArrayOf(0xFF10161F, 0xFF182233, 0xFF131B27, 0xFF0D1219), 0x17FFFFFF, WallPattern.Icons, 0x219FB3D0)),
        WallPreset("eagleNight", WallGroup.PatDark, "شب باد شمال", "Eagle night",
            look(longArrayOf(0xFF0E1621, 0xFF15233A, 0xFF112033, 0xFF0B1420), 0x1AFFFFFF, WallPattern.Doodles, 0x1F8FB0D6)),
        WallPreset("stars", WallGroup.PatDark, "ستاره\u200Cها", "Starry",
            look(longArrayOf(0xFF120E26, 0xFF231A42, 0xFF101A38, 0xFF0B0F22), 0x1AFFFFFF, WallPattern.Dots, 0x29FFFFFF)),
        WallPreset("terminal", WallGroup.PatDark, "صفحه معامله", "Terminal",
            look(longArrayOf(0xFF0A100D, 0xFF0F1E16, 0xFF0B1711, 0xFF070C09), 0x1AFFFFFF, WallPattern.Grid, 0x1A3DDC84)),
        WallPreset("trend", WallGroup.PatDark, "روند", "Trend",
            look(longArrayOf(0xFF0B1D1E, 0xFF10302F, 0xFF0E2626, 0xFF081617), 0x17FFFFFF, WallPattern.Chevron, 0x1A6FE0C8),
            look(longArrayOf(0xFF0B1D1E, 0xFF0E2A2A, 0xFF0C2121, 0xFF081617), 0x17FFFFFF, WallPattern.Chevron, 0x1A6FE0C8)),
        WallPreset("diamonds", WallGroup.PatDark, "لوزی", "Diamonds",
            look(longArrayOf(0xFF1C1226, 0xFF2C1A3C, 0xFF22142E, 0xFF140C1C), 0x17FFFFFF, WallPattern.Diamonds, 0x1AD9B8F0)),
        WallPreset("iconsDark", WallGroup.PatDark, "نمادهای شب", "Night icons",
            look(longArrayOf(0xFF161B22, 0xFF1F2833, 0xFF18202A, 0xFF11161C), 0x17FFFFFF, WallPattern.Icons, 0x1F9FB3C8),
            look(longArrayOf(0xFF161B22, 0xFF1E2731, 0xFF171F29, 0xFF11161C), 0x17FFFFFF, WallPattern.Icons, 0x1F9FB3C8)),
        WallPreset("snow", WallGroup.PlainLight, "برفی", "Snow",
            look(longArrayOf(0xFFE8ECF1), 0xB22E3A47), look(longArrayOf(0xFF10151B), 0x1AFFFFFF)),
        WallPreset("paper", WallGroup.PlainLight, "کاغذی", "Paper",
            look(longArrayOf(0xFFF0EBE0), 0xB84A3F2E), look(longArrayOf(0xFF19160F), 0x1AFFFFFF)),
        WallPreset("sky", WallGroup.PlainLight, "آسمانی", "Sky",
            look(longArrayOf(0xFFDBE9F7), 0xB221405F), look(longArrayOf(0xFF0E1824), 0x1AFFFFFF)),
        WallPreset("mint", WallGroup.PlainLight, "نعنایی", "Mint",
            look(longArrayOf(0xFFDAEFE1), 0xB81F4A33), look(longArrayOf(0xFF0E1C15), 0x1AFFFFFF)),
        WallPreset("blush", WallGroup.PlainLight, "صورتی", "Blush",
            look(longArrayOf(0xFFF5E1E5), 0xAD5A2A35), look(longArrayOf(0xFF1E1316), 0x1AFFFFFF)),
        WallPreset("lilac", WallGroup.PlainLight, "یاسی", "Lilac",
            look(longArrayOf(0xFFE5E0F4), 0xAB3B2F66), look(longArrayOf(0xFF16132A), 0x1AFFFFFF)),
        WallPreset("charcoal", WallGroup.PlainDark, "زغالی", "Charcoal", look(longArrayOf(0xFF1C1E22), 0x1AFFFFFF)),
        WallPreset("navy", WallGroup.PlainDark, "سرمه\u200Cای", "Navy", look(longArrayOf(0xFF0E1621), 0x1AFFFFFF)),
        WallPreset("forest", WallGroup.PlainDark, "جنگلی", "Forest", look(longArrayOf(0xFF101F18), 0x1AFFFFFF)),
        WallPreset("plum", WallGroup.PlainDark, "آلویی", "Plum", look(longArrayOf(0xFF1C1424), 0x1AFFFFFF)),
        WallPreset("espresso", WallGroup.PlainDark, "قهوه\u200Cای", "Espresso", look(longArrayOf(0xFF1D1712), 0x1AFFFFFF)),
        WallPreset("black", WallGroup.PlainDark, "مشکی", "Black", look(longArrayOf(0xFF000000), 0x26FFFFFF)),
        // ── نرم ── 6 ──

        WallPreset("sepia", WallGroup.Soft, "سپیا", "Sepia",
            look(longArrayOf(0xFFEADCC1), 0xBA5B4630), look(longArrayOf(0xFF1E1912), 0x17FFE9C7)),
        WallPreset("sand", WallGroup.Soft, "شنی", "Sand",
            look(longArrayOf(0xFFECE3D2, 0xFFF0E7D6, 0xFFE4D7C0, 0xFFE0D1B8), 0xB84D3F28),
            look(longArrayOf(0xFF1C1914, 0xFF221E17, 0xFF1A1610, 0xFF15120E), 0x17FFE9C7)),
        WallPreset("sage", WallGroup.Soft, "مریم\u200Cگلی", "Sage",
            look(longArrayOf(0xFFDCE5D4), 0xB83A4A30), look(longArrayOf(0xFF141B13), 0x17FFFFFF)),
        WallPreset("mist", WallGroup.Soft, "مه", "Mist",
            look(longArrayOf(0xFFDAE1E8), 0xB232414F), look(longArrayOf(0xFF11171E), 0x17FFFFFF)),
        WallPreset("peach", WallGroup.Soft, "هلویی", "Peach",
            look(longArrayOf(0xFFF2DFD1), 0xB55E3B28), look(longArrayOf(0xFF1F1611), 0x17FFE3CF)),
        WallPreset("amber", WallGroup.Soft, "کهربایی کم\u200Cنور", "Dim amber", look(longArrayOf(0xFF221C14), 0x17FFE3B0)),
        // ── گرادیان ── 12 (6 light + 6 dark) ──
        WallPreset("dawn", WallGroup.GradLight, "سپیده", "Dawn",
            look(longArrayOf(0xFFFBE2D3, 0xFFF9CFDD, 0xFFE7DAF6, 0xFFD9D2F3), 0xB55A3550),
            look(longArrayOf(0xFF2A1A24, 0xFF331D2D, 0xFF201936, 0xFF1A1730), 0x66000000)),
        WallPreset("ocean", WallGroup.GradLight, "اقیانوس", "Ocean",
            look(longArrayOf(0xFFD0ECF5, 0xFFB5E0EF, 0xFFCBDDF8, 0xFFB8CFF1), 0xB218405C),
            look(longArrayOf(0xFF0D212F, 0xFF0D2636, 0xFF0D1932, 0xFF0C182F), 0x66000000)),
        WallPreset("meadow", WallGroup.GradLight, "چمنزار", "Meadow",
            look(longArrayOf(0xFFE0EFC6, 0xFFCCE8BD, 0xFFD7EEDD, 0xFFBDE1CD), 0xBA25492E),
            look(longArrayOf(0xFF142217, 0xFF17281A, 0xFF0F221C, 0xFF0D1F19), 0x66000000)),
        WallPreset("lavender", WallGroup.GradLight, "اسطوخودوس", "Lavender",
            look(longArrayOf(0xFFEAE0F7, 0xFFD9CAF3, 0xFFDEE6F9, 0xFFCDD7F4), 0xB041356E),
            look(longArrayOf(0xFF1E1632, 0xFF2A1D45, 0xFF161E38, 0xFF141A30), 0x66000000)),
        WallPreset("sunny", WallGroup.GradLight, "آفتابی", "Sunny",
            look(longArrayOf(0xFFFBE8B6, 0xFFF9D78C, 0xFFF9D4B8, 0xFFF4C6A3), 0xB85A3A12),
            look(longArrayOf(0xFF241F0E, 0xFF2A230E, 0xFF23170E, 0xFF1F140D), 0x66000000)),
        WallPreset("rose", WallGroup.GradLight, "گلبهی", "Rose",
            look(longArrayOf(0xFFFADFE6, 0xFFF5CAD7, 0xFFF1D9EF, 0xFFE8CAE8), 0xB26A2C47),
            look(longArrayOf(0xFF2A1520, 0xFF3A1A2A, 0xFF26142C, 0xFF1E1024), 0x66000000)),
        WallPreset("midnight", WallGroup.GradDark, "نیمه\u200Cشب", "Midnight",
            look(longArrayOf(0xFF0F2027, 0xFF1A3A4A, 0xFF0E2A33, 0xFF0B1820), 0x66000000),
            look(longArrayOf(0xFF0F2027, 0xFF122730, 0xFF0C1D25, 0xFF0B1820), 0x66000000)),
        WallPreset("aurora", WallGroup.GradDark, "شفق", "Aurora",
            look(longArrayOf(0xFF0B1E2D, 0xFF0F3D3A, 0xFF123A2C, 0xFF0A1622), 0x66000000),
            look(longArrayOf(0xFF0B1E2D, 0xFF0C2931, 0xFF0D2225, 0xFF0A1622), 0x66000000)),
        WallPreset("cosmos", WallGroup.GradDark, "کهکشان", "Cosmos",
            look(longArrayOf(0xFF16102E, 0xFF2A1A4A, 0xFF0F1E44, 0xFF0C1228), 0x66000000)),
        WallPreset("ember", WallGroup.GradDark, "اخگر", "Ember",
            look(longArrayOf(0xFF2A1112, 0xFF46201A, 0xFF2E1424, 0xFF1A0E18), 0x66000000),
            look(longArrayOf(0xFF2A1112, 0xFF401D18, 0xFF2A1321, 0xFF1A0E18), 0x66000000)),
        WallPreset("deepSea", WallGroup.GradDark, "اعماق دریا", "Deep sea",
            look(longArrayOf(0xFF061420, 0xFF0C2E44, 0xFF08263A, 0xFF040E18), 0x66000000),
            look(longArrayOf(0xFF061420, 0xFF0B2B40, 0xFF082437, 0xFF040E18), 0x66000000)),
        WallPreset("graphite", WallGroup.GradDark, "گرافیت", "Graphite",
            look(longArrayOf(0xFF1F2226, 0xFF2B2F34, 0xFF191B1F, 0xFF121417), 0x66000000),
            look(longArrayOf(0xFF1D1F23, 0xFF212428, 0xFF131518, 0xFF111215), 0x66000000)),
    )
}

/**
 * Each Long is read as 0xAARRGGBB by Compose's Color(Long). The default ink of 0 becomes fully
 * transparent black, which only matters when a pattern is set, because without a pattern no tile
 * is drawn.
 */
fun look(
    colors: LongArray,
    pill: Long,
    pattern: WallPattern? = null,
    ink: Long = 0,
) = WallLook(colors.map { Color(it) }, Color(pill), pattern, Color(ink))

/** A tile of market-themed line icons (trend lines, candlesticks, a percent sign, rings,
 *  bars, a magnifier) scattered asymmetrically, all built into one Path. */
private fun marketIconsTile(): Path = Path().apply {
    // Takes a top-left corner plus a width and height, and converts them to the left, top, right,
    // bottom edges that RoundRect expects.
    fun rrect(x: Float, y: Float, w: Float, h: Float, r: Float) =
        addRoundRect(RoundRect(x, y, x + w, y + h, CornerRadius(r)))
    // Rect(center, radius) is the square that bounds the circle, so addOval of it yields a circle
    // of radius r.
    fun circle(cx: Float, cy: Float, r: Float) = addOval(Rect(Offset(cx, cy), r))

    // rising trend line with arrowhead
    moveTo(12f, 40f); lineTo(26f, 26f); lineTo(34f, 33f); lineTo(48f, 18f)
    // The arrowhead is an open corner whose tip is (48,18), the end of the rising line: it runs 8
    // back along x and then 8 down along y.
    moveTo(40f, 18f); lineTo(48f, 18f); lineTo(48f, 26f)
    // candlesticks
    moveTo(86f, 10f); lineTo(86f, 44f)
    // The wick x values 86 and 100 are the centres of the bodies below, which span 81–91 and
    // 95–105, so each wick passes through the middle of its body.
    moveTo(100f, 18f); lineTo(100f, 50f)
    // The two bodies are offset vertically, so the candles read as different prices.
    rrect(81f, 17f, 10f, 18f, 2.5f)
    rrect(95f, 25f, 10f, 16f, 2.5f)
    // percent sign
    circle(124f, 70f, 4.5f)
    // Together with the circle above, this puts two small rings on opposite sides of the slash
    // drawn next.
    circle(140f, 88f, 4.5f)
    // The slash runs from upper right to lower left, passing between the two rings.
    moveTo(142f, 66f); lineTo(122f, 92f)
    // concentric rings
    circle(32f, 92f, 12f)
    // A smaller circle on the same centre as the 12-radius one forms the second ring.
    circle(32f, 92f, 7f)
    // falling trend line with arrowhead
    moveTo(66f, 78f); lineTo(80f, 92f); lineTo(88f, 85f); lineTo(102f, 100f)
    // The arrowhead tip is (102,100), the end of the falling line: it runs 8 back along x and 8 up
    // along y.
    moveTo(94f, 100f); lineTo(102f, 100f); lineTo(102f, 92f)
    // small bars
    moveTo(118f, 140f); lineTo(118f, 128f)
    // All three bars share the baseline y=140, and their heights grow by 8 from left to right: 12,
    // 20 and 28.
    moveTo(128f, 140f); lineTo(128f, 120f)
    moveTo(138f, 140f); lineTo(138f, 112f)
    // magnifier
    circle(58f, 128f, 8f); moveTo(64f, 134f); lineTo(72f, 142f)
    // scattered dots for the doodle look
    circle(62f, 52f, 1.6f); circle(10f, 136f, 1.6f); circle(112f, 62f, 1.6f)
}

/**
 * The when is an expression without an else, so Kotlin requires a branch for every WallPattern,
 * and adding a pattern forces a new case here.
 */
fun patternPath(p: WallPattern): Path = when (p) {
    // The doodle tile stamped three times: at the origin and offset diagonally down-left and down-right.
    WallPattern.Doodles -> Path().apply {
        // The doodle geometry is built once and reused for all three stamps.
        val tile = doodleTile(1f)
        addPath(tile)
        // The two extra copies share the same downward offset of 260 and mirror each other
        // sideways by 130, giving a staggered arrangement of three stamps.
        addPath(tile, Offset(-130f, 260f))
        addPath(tile, Offset(130f, 260f))
    }
    // Two dots on the tile diagonal.
    WallPattern.Dots -> Path().apply {
        // Rect(center, radius) again: a dot of radius 1.7 centred at (6,6).
        addOval(Rect(Offset(6f, 6f), 1.7f))
        // The second dot is 12 away on each axis from the first.
        addOval(Rect(Offset(18f, 18f), 1.7f))
    }
    // Grid lines every 24, overshooting the edges slightly.
    WallPattern.Grid -> Path().apply {
        // With a step of 24 and the bound of 96, i takes the values 24, 48 and 72.
        val step = 24f
        var i = step
        // At 96 the loop stops, so no line is drawn on the 0 or 96 edges. That gives three
        // vertical and three horizontal lines in total.
        while (i < 96f) {
            // Running from -2 to 98 lets each line overshoot the 0–96 span by 2 at both ends.
            moveTo(i, -2f); lineTo(i, 98f)
            moveTo(-2f, i); lineTo(98f, i)
            i += step
        }
    }
    // Two sine waves with a period of 120 and amplitude 4, the second one phase-shifted.
    WallPattern.Waves -> Path().apply {
        // A phase of 60 is half the 120 period, and sin(θ+π) = −sin θ, so the second wave is the
        // first one flipped. Its baseline is 28 instead of 10.
        for ((baseY, phase) in listOf(10f to 0f, 28f to 60f)) {
            // Starting at -6 and stepping by 3 until x ≥ 126 gives 44 segments, ending at exactly
            // 126, so each wave overshoots 0–120 by 6 on both sides.
            var x = -6f
            // The y value swings ±4 around baseY, so the first wave stays within 6–14 and the
            // second within 24–32.
            moveTo(x, baseY + 4f * sin((x + phase) * (2f * PI.toFloat()) / 120f))
            while (x < 126f) { x += 3f; lineTo(x, baseY + 4f * sin((x + phase) * (2f * PI.toFloat()) / 120f)) }
        }
    }
    // Flat-top hexagons. Center-to-center spacing = circumradius·√3.
    WallPattern.Hex -> Path().apply {
        val r = 16f
        // hh is the apothem, half the height of a flat-top hexagon: 16·√3/2 ≈ 13.86.
        val hh = r * sqrt(3f) / 2f
        // The second centre sits at (24, hh), which is 1.5·r across and hh down. Its distance from
        // the origin is √(576+192) = √768 ≈ 27.71 = 16·√3, which matches the spacing rule.
        for ((cx, cy) in listOf(0f to 0f, 24f to hh)) {
            // The vertices go clockwise on screen from the rightmost point: down-right, down-left,
            // left, up-left, up-right, and then close() joins back to the start.
            moveTo(cx + r, cy)
            lineTo(cx + r / 2, cy + hh); lineTo(cx - r / 2, cy + hh)
            lineTo(cx - r, cy)
            lineTo(cx - r / 2, cy - hh); lineTo(cx + r / 2, cy - hh)
            close()
        }
    }
    // A single diamond with a dot at the tile corner.
    WallPattern.Diamonds -> Path().apply {
        // The vertices are centred at (14,14) with a half-diagonal of 12.5, so the diamond spans
        // 1.5 to 26.5 on both axes.
        moveTo(14f, 1.5f); lineTo(26.5f, 14f); lineTo(14f, 26.5f)
        lineTo(1.5f, 14f); close()
        // The dot is centred on the origin with radius 1.2, so only its lower-right quarter lies
        // in positive coordinates.
        addOval(Rect(Offset(0f, 0f), 1.2f))
    }
    // All the icon geometry is built in marketIconsTile.
    WallPattern.Icons -> marketIconsTile()
    // One zigzag line.
    WallPattern.Chevron -> Path().apply {
        // The zigzag alternates between y=6 and y=16 every 12 units, which gives a period of 24,
        // and it runs from x=-12 to x=60.
        moveTo(-12f, 6f); lineTo(0f, 16f); lineTo(12f, 6f); lineTo(24f, 16f)
        lineTo(36f, 6f); lineTo(48f, 16f); lineTo(60f, 6f)
    }
}

/**
 * A theme's full-screen backdrop: a diagonal gradient between the look's first and fourth
 * colours, two soft radial blooms from its second and third colours, and the look's pattern
 * (if any) repeated across the whole canvas as a tile tinted with the look's ink.
 *
 * With fewer than four colours only the first colour is painted flat under the pattern.
 *
 * The tile comes from [WallTiles] at the screen density multiplied by [density] and is drawn
 * with a repeating [ImageShader].
 */
@Composable
fun WallpaperCanvas(look: WallLook, modifier: Modifier = Modifier, density: Float = 1f) {
    // clipToBounds keeps the pattern rect from painting outside the box, which matters because
    // that rect is translated for doodle tiles. drawWithCache builds the brushes and the shader in
    // its cache block, and onDrawBehind reuses them each time it draws.
    Box(modifier.clipToBounds().drawWithCache {
        val c = look.colors
        // The gradient and blooms need at least four colours.
        val blooms = c.size >= 4
        // The gradient axis runs from the top-left corner to the bottom-right corner, blending
        // c[0] into c[3].
        val base = if (blooms) Brush.linearGradient(listOf(c[0], c[3]), Offset.Zero, Offset(size.width, size.height)) else null
        // For a 1080×2340 canvas, this bloom is centred at (918, 280.8) and has a radius of
        // 0.6·2340 = 1404. copy(alpha = 0.7f) replaces the colour's own alpha, and the bloom fades
        // to transparent at the rim.
        val topRightBloom = if (blooms) Brush.radialGradient(listOf(c[1].copy(alpha = 0.7f), Color.Transparent), Offset(size.width * 0.85f, size.height * 0.12f), size.maxDimension * 0.6f) else null
        // On the same 1080×2340 canvas, this bloom is centred at (162, 1989) and also has a radius
        // of 1404.
        val bottomLeftBloom = if (blooms) Brush.radialGradient(listOf(c[2].copy(alpha = 0.7f), Color.Transparent), Offset(size.width * 0.15f, size.height * 0.85f), size.maxDimension * 0.6f) else null
        // colors must not be empty, since first() throws NoSuchElementException on an empty list.
        val firstColor = c.first()

        val pattern = look.pattern
        // Inside this lambda, the bare name density resolves to the function parameter, so
        // this.density is needed to reach the screen density. For example, a screen density of
        // 2.75 with density = 0.5f requests a tile at 1.375.
        val tileBitmap = pattern?.let { WallTiles.tile(it, this.density * density) }
        // Repeated on both axes tiles the bitmap over any rect that is drawn with it. The tiles
        // are anchored to the current canvas origin, so translating the canvas moves them.
        val shader = tileBitmap?.let { ImageShader(it, TileMode.Repeated, TileMode.Repeated) }
        val stampBrush = shader?.let { ShaderBrush(it) }

        // ColorFilter.tint defaults to BlendMode.SrcIn, which replaces the tile's colours with ink
        // while keeping the tile's alpha.
        val tint = ColorFilter.tint(look.ink)
        // Doodle tiles are shifted up by 15% of the tile bitmap's height; the rect is moved
        // back down by the same amount so it still covers the whole canvas.
        val shiftPx = if (pattern == WallPattern.Doodles && tileBitmap != null)
            -(tileBitmap.height * 0.15f).roundToInt().toFloat() else 0f
        // Drawing behind means any content inside the Box paints over the wallpaper.
        onDrawBehind {
            // Without four colours, a flat fill of the first colour covers the whole size.
            if (base != null) drawRect(base) else drawRect(firstColor)
            // Each bloom is drawn as a full-size rect, and its radial brush fades it out away from
            // the centre.
            if (topRightBloom != null) drawRect(topRightBloom)
            if (bottomLeftBloom != null) drawRect(bottomLeftBloom)
            if (stampBrush != null) {
                // A negative top moves drawing upward, and the shader's tiles move with it. For a
                // 300 px tile, shiftPx is −45.
                drawContext.transform.translate(top = shiftPx)
                try {
                    // Because the canvas is already shifted, placing the rect at y = −shiftPx (+45
                    // in the example) lands it back at 0 on screen, so it covers exactly the
                    // canvas size.
                    drawRect(brush = stampBrush, topLeft = Offset(0f, -shiftPx), size = size, colorFilter = tint)
                } finally {
                    // The finally block undoes the translation with the opposite amount even if
                    // drawRect throws, so later drawing in this scope is not left offset.
                    drawContext.transform.translate(top = -shiftPx)
                }
            }
        }
    })
}
