/*
 * Adds one settings row to a column; tapping it pushes the edit route built from the given system
 * chat onto the navigation stack.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysEditRoute
import com.lanvinix.marketpulse.v6.tr

@Composable
internal fun ColumnScope.ChannelSettingsContent(nav: NavState, sys: SysChat) {
    // The empty trailing lambda leaves the row without a switch or other trailing content, and the
    // final lambda is the tap handler.
    SettingRow(
        tr("تنظیمات کانال", "Channel settings"),
        tr("نام، رنگ، عکس‌ها، توضیح، حفاظت محتوا", "Name, colour, photos, description, content protection"),
        TgIcons.settingsFill, accent,
        trailing = {},
    ) { nav.push(sysEditRoute(sys)) }
}
