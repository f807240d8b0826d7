package com.lanvinix.marketpulse.v6

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** How an avatar is drawn. */
sealed class AvatarSpec {
    /** Initials `text` with the colours `c1` and `c2`. */
    data class Initial(val text: String, val c1: Color, val c2: Color) : AvatarSpec()

    /** A photo at `path`, with initials `text` and the colours `c1` and `c2`. */
    data class Photo(val path: String, val text: String, val c1: Color, val c2: Color) : AvatarSpec()

    /** An icon with the colours `c1` and `c2`. */
    data class Glyph(val icon: ImageVector, val c1: Color, val c2: Color) : AvatarSpec()

    /** The plain logo avatar. */
    data object Logo : AvatarSpec()

    /** The logo on the colours `c1` and `c2`. */
    data class LogoOn(val c1: Color, val c2: Color) : AvatarSpec()
}
