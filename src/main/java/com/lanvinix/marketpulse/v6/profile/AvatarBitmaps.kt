package com.lanvinix.marketpulse.v6.profile

import androidx.compose.ui.graphics.ImageBitmap

/** Small bitmap cache; keys start with `path@`. [put] trims to six entries,
 *  dropping the oldest. */
private object AvatarBitmaps {
    private val map = LinkedHashMap<String, ImageBitmap>()
    fun get(key: String) = map[key]
    fun anySize(path: String): ImageBitmap? =
        map.entries.lastOrNull { it.key.startsWith("$path@") }?.value
    fun put(key: String, bmp: ImageBitmap) {
        map[key] = bmp
        // Evicts by insertion order. get() never refreshes an entry, and overwriting a key keeps
        // its place.
        while (map.size > 6) map.remove(map.keys.first())
    }
}
