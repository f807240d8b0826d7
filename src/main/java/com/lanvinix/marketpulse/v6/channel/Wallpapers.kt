package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.v6.V6Prefs

/**
 * The wallpaper library: curated looks across seven groups.
 *
 * Each entry carries a light look and, optionally, a dark one.
 */
object Wallpapers {

    /**
     * This id matches the first entry of all, which is also what byId returns when no preset
     * matches. If the list is reordered so another preset comes first, code that uses DEFAULT_ID
     * and code that relies on the byId fallback will pick different wallpapers. Keep the two
     * aligned by editing both.
     */
    const val DEFAULT_ID = "eagle"

    /** The preset chosen in preferences. */
    val current: WallPreset get() = byId(V6Prefs.wallpaperId)

    /** Falls back to the first preset when no preset has the given id. */
    fun byId(id: String?): WallPreset = all.firstOrNull { it.id == id } ?: all.first()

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
