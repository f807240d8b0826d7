/*
 * Effect cleanup that, when the leaving flag is set at disposal, clears navigation and resets the
 * shared tab to chats.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.V6Ui

internal class LogoutDisposable(
    private val nav: NavState,
    private val leaving: MutableState<Boolean>,
) : DisposableEffectResult {

    override fun dispose() {
        // The flag is read at disposal time, not when the effect was created.
        if (leaving.value) {
            nav.clear()
            V6Ui.tab = "chats"
        }
    }
}
