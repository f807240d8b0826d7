/*
 * On disposal, clears the keep-screen-on window flag, but only when keepOn is true and a window is
 * present.
 */
package com.lanvinix.marketpulse.ui.screens

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val keepOn: Boolean,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (keepOn) window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
