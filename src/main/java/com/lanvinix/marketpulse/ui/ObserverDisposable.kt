package com.lanvinix.marketpulse.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes [observer] from [lifecycleOwner]'s lifecycle when the effect is disposed.
 */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the observer keeps receiving lifecycle events after the effect leaves
     * composition.
     */
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
