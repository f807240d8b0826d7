/*
 * Drives the sound signals switch from vm.soundSignals, where a tap while off calls
 * updateSoundSignals(true) and a tap while on calls askNotifyOff with NotifySetting.SoundSignals.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.NotifySetting
import com.lanvinix.marketpulse.ui.components.ToggleSwitch

internal class ProfileSoundSignalsToggle(private val vm: AppViewModel) {
@Composable operator fun invoke() {
    ToggleSwitch(vm.soundSignals, {
        if (vm.soundSignals) vm.askNotifyOff(NotifySetting.SoundSignals) else vm.updateSoundSignals(true)
    })
}
}
