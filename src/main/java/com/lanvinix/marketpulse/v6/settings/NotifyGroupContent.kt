package com.lanvinix.marketpulse.v6.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.NotifySetting
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

/**
 * Turning a row on applies at once through vm.update*; turning it off always goes through
 * vm.askNotifyOff.
 */
internal class NotifyGroupContent(
    private val granted: Boolean,
    private val vm: AppViewModel,
    private val pushOn: Boolean,
    private val activity: Activity,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val signalsMuted: Boolean,
    private val notesMuted: Boolean,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        KitRow(
            title = "اعلان فوری محتوای تازه".tr("Instant alerts for new content"),
            sub = when {
                // The warning appears only when the app setting is on but the system permission is
                // missing.
                !granted && vm.notifications -> "اجازه اعلان داده نشده"
                    .tr("Notification permission not granted")
                else -> "سیگنال، نکته، ویس و ویدیوی تازه"
                    .tr("New signals, notes, voice and videos")
            },
            subColor = if (!granted && vm.notifications) Pal.redSoft else TgC.text2,
            icon = TgIcons.notificationsActive,
            bg = Tiles.notify,
            trailing = NotifyPushSwitch(pushOn),
            onClick = remember(pushOn, granted, vm, activity, permission, context) { {
                // The remember keys cover every value this handler reads, so a change in
                // permission state builds a new handler instead of keeping an outdated one.
                when {
                    // Without permission: ask for it, or open the system settings when the prompt can't be shown
                    !pushOn && !granted ->
                        if (vm.canAskNotificationPermission(activity)) {
                            // The user's answer arrives through the launcher's callback, not here.
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            Notifier.openAppNotificationSettings(context)
                        }
                    // Permission is already granted, so push can be turned on without a prompt.
                    !pushOn -> vm.updateNotifications(true)
                    else -> vm.askNotifyOff(NotifySetting.Push)
                }
            } },
        )

        KitRow(
            title = "صدای اعلان سیگنال‌ها".tr("Signal alert sound"),
            sub = when {
                // The red text flags a channel the app wants to sound but Android has muted. It is
                // not shown while the app setting is off.
                vm.soundSignals && signalsMuted ->
                    "صدا از تنظیمات اندروید خاموش شده"
                        .tr("Sound is off in Android settings")
                else -> "خرید، فروش و تغییر هر موقعیت"
                    .tr("Buys, sells and position changes")
            },
            subColor = if (vm.soundSignals && signalsMuted) Pal.redSoft else TgC.text2,
            icon = TgIcons.campaign,
            bg = Tiles.look,
            divider = true,
            trailing = NotifySoundSignalsSwitch(vm),
            onClick = remember(vm) { {
                // This handler reads only vm, so vm is the only remember key.
                if (vm.soundSignals) {
                    vm.askNotifyOff(NotifySetting.SoundSignals)
                } else {
                    vm.updateSoundSignals(true)
                }
            } },
        )

        KitRow(
            title = "صدای نکته‌ها و ویس‌ها".tr("Notes and voice sound"),
            sub = when {
                vm.soundNotes && notesMuted ->
                    "صدا از تنظیمات اندروید خاموش شده"
                        .tr("Sound is off in Android settings")
                else -> "نکته بازار، ویس و نمودار تازه"
                    .tr("Market notes, voice and new charts")
            },
            subColor = if (vm.soundNotes && notesMuted) Pal.redSoft else TgC.text2,
            icon = TgIcons.graphicEq,
            bg = Tiles.voices,
            divider = true,
            trailing = NotifySoundNotesSwitch(vm),
            onClick = remember(vm) { {
                if (vm.soundNotes) {
                    vm.askNotifyOff(NotifySetting.SoundNotes)
                } else {
                    vm.updateSoundNotes(true)
                }
            } },
        )

        KitRow(
            title = "روشن شدن صفحه با اعلان".tr("Wake screen on alerts"),
            sub = "وقتی سیگنال می‌آید نمایشگر روشن می‌شود"
                .tr("The display turns on when a signal arrives"),
            icon = TgIcons.lightMode,
            bg = Tiles.basis,
            divider = true,
            trailing = NotifyWakeScreenSwitch(vm),
            onClick = remember(vm) { {
                if (vm.wakeScreen) {
                    vm.askNotifyOff(NotifySetting.WakeScreen)
                } else {
                    vm.updateWakeScreen(true)
                }
            } },
        )
    }
}
