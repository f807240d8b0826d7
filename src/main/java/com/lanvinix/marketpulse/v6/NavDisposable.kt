/*
 * On dispose, clears NavBus.nav only if a newer NavState hasn't replaced it.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.DisposableEffectResult

internal class NavDisposable(private val nav: NavState) : DisposableEffectResult {
    override fun dispose() { if (NavBus.nav === nav) NavBus.nav = null }
}
