/*
 * Builds the notifications section of a settings list as one lazy-list item inside a single
 * SettingGroup. Each row pairs a title and an optional description or warning with a toggle or
 * summary object that is built and invoked in place. Warnings combine view-model preferences with
 * MutableState flags owned by the caller, so changes to permission or mute state recompose these
 * rows. Click handlers are remembered against the view model or context.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic

internal class NotificationSettingsItem(
    private val vm: AppViewModel,
    private val context: android.content.Context,
    private val notifGranted: androidx.compose.runtime.MutableState<Boolean>,
    private val activity: android.app.Activity?,
    private val notifPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val signalsMuted: androidx.compose.runtime.MutableState<Boolean>,
    private val notesMuted: androidx.compose.runtime.MutableState<Boolean>,
    private val accent: Color,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Copies each constructor property into a local of the same name, so the group body and
        // its lambdas read these locals.
        val vm = vm
        val context = context
        val notifGranted = notifGranted
        val activity = activity
        val notifPermission = notifPermission
        val signalsMuted = signalsMuted
        val notesMuted = notesMuted
        val accent = accent
        SettingGroup(Ic.bell, "اعلان‌ها") {
            // --- New-content alerts + permission -----------------------------
            val effectiveWarn =
                if (!notifGranted.value && vm.notifications) "اجازه اعلان داده نشده" else null
            SettingRow(
                "اعلان فوری محتوای تازه",
                effectiveWarn,
                warn = true,
            ) {
                // Built with the permission launcher and the shared notifGranted state, then
                // invoked by the trailing call.
                ProfileNotifyToggle(vm, activity, notifPermission,
                    context, notifGranted)()
            }
            // --- Signals alert sound -----------------------------------------
            val signalsSoundWarn = vm.soundSignals && signalsMuted.value
            SettingRow(
                "صدای اعلان سیگنال‌ها",
                if (signalsSoundWarn) "صدا از تنظیمات اندروید خاموش شده" else null,
                warn = true
            ) {
                ProfileSoundSignalsToggle(vm)()
            }
            // --- Notes and voices alert sound --------------------------------
            val notesSoundWarn = vm.soundNotes && notesMuted.value
            SettingRow(
                "صدای نکته‌ها و ویس‌ها",
                if (notesSoundWarn) "صدا از تنظیمات اندروید خاموش شده" else null,
                warn = true
            ) {
                ProfileSoundNotesToggle(vm)()
            }
            // --- Screen wake on notification ---------------------------------
            SettingRow(
                "روشن شدن صفحه با اعلان",
                "وقتی سیگنال می‌آید نمایشگر روشن می‌شود"
            ) {
                ProfileWakeScreenToggle(vm)()
            }
            // --- Android notification settings (sounds, permissions) ---------
            SettingRow(
                "تنظیمات اعلان در اندروید",
                "انتخاب آهنگ اعلان و اجازه‌های سیستمی",
                onClick = remember(context) {
                    { Notifier.openAppNotificationSettings(context) }
                },
                extra = { ProfileScreenChevronContent1() }
            )
            val tgCaption = vm.telegramCaption
            val tgWarn = vm.telegramNeedsAttention
            // Unlike the rows above, the warning flag comes from telegramNeedsAttention rather
            // than a fixed true, and the caption serves as the description.
            SettingRow(
                title = "ربات تلگرام شخصی",
                desc = tgCaption,
                warn = tgWarn,
                onClick = remember(vm) { { vm.openTelegramSheet() } },
            ) {
                ProfileTelegramSummary(vm, accent)()
            }
        }
    }
}
