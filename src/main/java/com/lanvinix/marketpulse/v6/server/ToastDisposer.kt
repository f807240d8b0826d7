/*
 * On dispose, clears ChannelOutbox's shared toast sink, but only if it is still this exact sink
 * instance.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.runtime.DisposableEffectResult

private class ToastDisposer<A, B>(
    private val sink: (A, B) -> String?,
) : DisposableEffectResult {
    override fun dispose() {
        if (ChannelOutbox.toast === sink) ChannelOutbox.toast = null
    }
}
