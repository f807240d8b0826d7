/*
 * Shows a switch that reads as on while the dark theme is off.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.ToggleSwitch

internal class ThemeToggle(private val vm: AppViewModel) {
    @Composable
    operator fun invoke() {
        // The state is inverted, so on is the negation of darkTheme, yet a click still calls
        // toggleTheme.
        ToggleSwitch(
            on = !vm.darkTheme,
            onToggle = remember(vm) { { vm.toggleTheme() } }
        )
    }
}
