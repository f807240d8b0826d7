/*
 * Shows one notifications row in a column. A muteable chat gets its own on/off switch, and any
 * other chat gets a summary of the app-wide notification setting that opens the settings screen.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.goSettings
import com.lanvinix.marketpulse.v6.tr

@Composable
internal fun ColumnScope.NotificationsGroupContent(
    muteable: Boolean, muted: Boolean, ctx: Context, sys: SysChat, vm: AppViewModel
) {
    // The switch shows !muted, so On means not muted, and a tap saves the inverse for this chat id
    // in V6Prefs. The else branch has no switch: its tap calls goSettings with "notify" instead of
    // changing vm.notifications here.
    if (muteable) SettingRow(
        tr("اعلان این کانال", "Notifications for this channel"),
        if (muted) tr("خاموش", "Off") else tr("روشن", "On"),
        TgIcons.notificationsFill, Pal.red,
        trailing = { TgSwitch(on = !muted) },
        onClick = { V6Prefs.setMuted(ctx, sys.id, !muted) },
    )
    else SettingRow(
        tr("اعلان سیگنال‌ها", "Signal notifications"),
        if (vm.notifications) tr("روشن، با صدا", "On, with sound") else tr("خاموش", "Off"),
        TgIcons.notificationsFill, Pal.red,
        trailing = {},
    ) { goSettings(vm, "notify") }
}
