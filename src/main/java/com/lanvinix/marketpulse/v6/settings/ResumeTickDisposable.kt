/*
 * Effect cleanup that removes the observer from its owner's lifecycle, so no further lifecycle
 * events reach it after the effect leaves composition.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ResumeTickDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
