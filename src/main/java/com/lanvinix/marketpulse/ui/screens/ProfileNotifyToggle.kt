/*
 * Drives the push notification switch, which shows on only while both the view model setting and
 * the granted permission flag are true, so a missing permission always shows off.
 */
package com.lanvinix.marketpulse.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.NotifySetting
import com.lanvinix.marketpulse.ui.components.ToggleSwitch

internal class ProfileNotifyToggle(
    private val vm: AppViewModel,
    private val activity: android.app.Activity?,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val context: android.content.Context,
    private val notifGranted: MutableState<Boolean>,
) {
@Composable operator fun invoke() {
    ToggleSwitch(vm.notifications && notifGranted.value, {
        // Turning on without the system permission asks for it (or opens the settings) first
        val next = !(vm.notifications && notifGranted.value)
        if (next && !notifGranted.value) {
            // Without an activity, or when the view model says asking is not possible, the request
            // is replaced by opening the app's notification settings.
            if (activity != null && vm.canAskNotificationPermission(activity)) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            else Notifier.openAppNotificationSettings(context)
        } else if (next) {
            vm.updateNotifications(true)
        } else {
            // Turning off goes through askNotifyOff rather than setting the value directly.
            vm.askNotifyOff(NotifySetting.Push)
        }
    })
}
}
