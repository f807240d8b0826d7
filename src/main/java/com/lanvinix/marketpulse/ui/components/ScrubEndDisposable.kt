package com.lanvinix.marketpulse.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Fires the latest (read at dispose) `onScrubEnd` when the effect is disposed. */
internal class ScrubEndDisposable(
    private val latestScrubEnd: State<() -> Unit>,
) : DisposableEffectResult {
    /**
     * Reads the State now, so the newest callback runs, not one captured earlier.
     */
    override fun dispose() {
        latestScrubEnd.value()
    }
}
