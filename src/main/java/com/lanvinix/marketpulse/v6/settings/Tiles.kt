/*
 * Fixed accent colors for the settings tiles, given as fully opaque 0xAARRGGBB values.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.ui.graphics.Color

object Tiles {
    val Account = Color(0xFF3E95F2)
    val Look = Color(0xFFF29B38)
    val Lang = Color(0xFF8B6CEF)
    val Notify = Color(0xFFF05454)
    val Data = Color(0xFF3A86F0)
    val Security = Color(0xFF3DBE5C)
    val Subs = Color(0xFFE3A21A)
    val Baskets = Color(0xFF21A39A)
    val Basis = Color(0xFF35A8E8)
    val Bot = Color(0xFF4C9AF2)
    val Support = Color(0xFF3DBE5C)
    val Feedback = Color(0xFFEC8A3C)
    /**
     * Terms and Gray share one value, as do Security, Support and Docs, then Data and Images, then
     * Look and Voices. Each is its own field, so editing one leaves the others unchanged.
     */
    val Terms = Color(0xFF8E98A4)
    val About = Color(0xFF2AA9C9)
    val Legacy = Color(0xFF6B7B8C)
    val Gray = Color(0xFF8E98A4)
    val Danger = Color(0xFFE5484D)
    val Images = Color(0xFF3A86F0)
    val Voices = Color(0xFFF29B38)
    val Docs = Color(0xFF3DBE5C)
}
