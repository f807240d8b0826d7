package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.v6.L

/**
 * Each wallpaper has its own look for the light theme ([day]) and the dark
 * theme ([night]); [night] defaults to [day].
 */
class WallPreset(val id: String, val group: WallGroup, val fa: String, val en: String,
                 val day: WallLook, val night: WallLook = day) {
    /**
     * Recomputed on each read, so the name follows the language in effect at that moment.
     */
    val name get() = L.t(fa, en)
    /** The [WallLook] matching [dark]. */
    fun look(dark: Boolean) = if (dark) night else day
}
