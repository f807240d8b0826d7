/*
 * Builds the channel settings row, whose tap pushes a ChannelEdit route for this channel's id onto
 * the navigation state.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.net.V6Channels.Channel
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tr

/**
 * A file-level empty trailing slot, so every call passes this same lambda instance instead of
 * creating a new one.
 */
private val rowLambda: @Composable RowScope.() -> Unit = {}

internal fun ServerInfoSettingsLambda(
  nav: NavState,
  ch: Channel,
): @Composable ColumnScope.() -> Unit = {
  SettingRow(
    title =
      tr(
        "تنظیمات کانال",
        "Channel settings",
      ),
    subtitle =
      tr(
        "نام، عکس\u200cها، دسترسی، حفاظت محتوا، مدیران",
        "Name, photos, access, content protection, admins",
      ),
    icon = TgIcons.settingsFill,
    iconTint = accent,
    trailing = rowLambda,
    onClick = { nav.push(Route.ChannelEdit(ch.id)) },
  )
}
