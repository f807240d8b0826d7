package com.lanvinix.marketpulse.v6.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The player's orientation state: an optional pinned [lock] and whether the system
 * autorotate setting is on.
 */
class VideoOrientationState {
    /** null = no pin; non-null pins the rotation. */
    var lock: OrientationLock? by mutableStateOf(null)
        /**
         * Only code in this module can change the pin. None of the methods below clears it back to
         * null.
         */
        internal set
    /** Whether the system autorotate setting is on. */
    var systemAuto: Boolean by mutableStateOf(true)
        /**
         * Counts as on until something inside the module reports otherwise.
         */
        internal set

    /** True when the player follows the rotation; mirrors [systemAuto]. */
    val follows: Boolean get() = systemAuto

    /** Pins the opposite of the current orientation. */
    fun toggle(landscapeNow: Boolean) {
        // Always pins the orientation, even if rotation would already match, so the result no
        // longer depends on the sensor.
        lock = if (landscapeNow) OrientationLock.Portrait else OrientationLock.Landscape
    }
    /** Pins portrait. */
    fun toPortrait() { lock = OrientationLock.Portrait }
    /** Pins landscape. */
    fun toLandscape() { lock = OrientationLock.Landscape }
}
