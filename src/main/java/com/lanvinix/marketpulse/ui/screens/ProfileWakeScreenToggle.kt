/*
 * Drives the wake screen switch from vm.wakeScreen, where turning it on calls
 * updateWakeScreen(true) directly but turning it off only calls askNotifyOff with
 * NotifySetting.WakeScreen.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.NotifySetting
import com.lanvinix.marketpulse.ui.components.ToggleSwitch

internal class ProfileWakeScreenToggle(private val vm: AppViewModel) {
@Composable operator fun invoke() {
    ToggleSwitch(vm.wakeScreen, {
        if (vm.wakeScreen) vm.askNotifyOff(NotifySetting.WakeScreen) else vm.updateWakeScreen(true)
    })
}
}
