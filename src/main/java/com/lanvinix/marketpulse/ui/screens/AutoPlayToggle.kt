/*
 * Shows a switch bound to the view model's auto-play voices flag.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.ToggleSwitch

internal class AutoPlayToggle(private val vm: AppViewModel) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered per view model, so recomposition reuses it.
        ToggleSwitch(
            on = vm.autoPlayVoices,
            onToggle = remember(vm) { { vm.toggleAutoPlay() } }
        )
    }
}
