/*
 * On disposal, applies the app's default system bar setup to the given window.
 */
package com.lanvinix.marketpulse.ui.screens

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

import com.lanvinix.marketpulse.v6.SystemBars

private class AppDefaultBarsDisposable(
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        SystemBars.applyAppDefault(window)
    }
}
