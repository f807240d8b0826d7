package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lanvinix.marketpulse.net.SeenStore

/**
 * DisposableEffectResult for the lifecycle observer in SignalsScreen.
 */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach before flushing so no lifecycle event reaches the observer once the screen has
        // left composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Persist the seen state once the screen leaves composition.
        SeenStore.flush(ctx)
    }
}
