/*
 * Acts as the DisposableEffect result that removes a lifecycle observer from its owner when the
 * effect leaves composition.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ResumedObserverHandle(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
