package com.lanvinix.marketpulse.v6.channel

import androidx.compose.runtime.mutableStateMapOf

/** Which list rows flash after a jump: each flashed key gets a new token, so a repeated
 *  jump to the same row replays the flash ([FlashOverlay] restarts on a new key). */
class FlashState {
    private val tokens = mutableStateMapOf<String, Long>()
    private var next = 0L
    /** Flash the row with this key. */
    fun flash(key: String) { tokens[key] = ++next }
    /** The row's current flash token, or null when it was never flashed. */
    fun tokenFor(key: String): Long? = tokens[key]
}
