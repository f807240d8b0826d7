/*
 * Drives the sound notes switch from vm.soundNotes: turning on sets it at once, while turning off
 * only goes through askNotifyOff with NotifySetting.SoundNotes.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.NotifySetting
import com.lanvinix.marketpulse.ui.components.ToggleSwitch

internal class ProfileSoundNotesToggle(private val vm: AppViewModel) {
@Composable operator fun invoke() {
    ToggleSwitch(vm.soundNotes, {
        if (vm.soundNotes) vm.askNotifyOff(NotifySetting.SoundNotes) else vm.updateSoundNotes(true)
    })
}
}
