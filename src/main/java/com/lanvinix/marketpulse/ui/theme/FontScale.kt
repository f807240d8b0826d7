package com.lanvinix.marketpulse.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Two font multipliers:
 *  - [value] = remotely applied scale.
 *  - [user]  = per-user override.
 * Both are limited to 0.85..1.3 and fall back to 1.0 otherwise.
 */
object FontScale {
    internal var value by mutableStateOf(1.0)
        private set
    var user by mutableStateOf(1.0)
        private set

    /**
     * A null, NaN or out-of-range value resets to 1.0 rather than clamping, so 1.5 gives 1.0, not
     * 1.3.
     */
    internal fun apply(v: Double?) { value = if (v != null && v.isFinite() && v in 0.85..1.3) v else 1.0 }

    /** User-chosen factor. Values outside 0.85..1.30 (or non-finite) fall back to 1.0× (no effect). */
    fun applyUser(v: Double) { user = if (v.isFinite() && v in 0.85..1.3) v else 1.0 }
}
