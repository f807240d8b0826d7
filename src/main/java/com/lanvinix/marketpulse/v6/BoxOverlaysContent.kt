/*
 * Draws the popup host and a toast pinned to the bottom centre over the enclosing Box. The
 * BoxScope receiver is what allows Modifier.align here, and the toast is emitted last so it draws
 * above the popup.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.PopupHost
import com.lanvinix.marketpulse.ui.screens.ToastOverlay

@Composable
internal fun BoxScope.BoxOverlaysContent(vm: AppViewModel) {
    // Popup overlay.
    PopupHost(vm)

    // Toast at the bottom center.
    ToastOverlay(vm, Modifier.align(Alignment.BottomCenter))
}
