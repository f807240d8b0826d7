/*
 * Builds the per-channel notifications row: its subtitle reads Off when the channel is muted and
 * On otherwise, and its trailing switch comes from ServerInfoSwitchLambda. A tap asks ChannelStore
 * to store the opposite of the current mute state.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewModelScope

import com.lanvinix.marketpulse.net.V6Channels.Channel
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.tr

internal fun ServerInfoNotificationsLambda(
  ch: Channel,
  ctx: Context,
  vm: AppViewModel,
): @Composable ColumnScope.() -> Unit = {
  val notifTitle =
    tr(
      "اعلان این کانال",
      "Notifications for this channel",
    )
  val notifSub =
    tr(
      if (ch.muted) "خاموش" else "روشن",
      if (ch.muted) "Off" else "On",
    )
  SettingRow(
    title = notifTitle,
    subtitle = notifSub,
    icon = TgIcons.notificationsFill,
    iconTint = Pal.red,
    trailing = ServerInfoSwitchLambda(ch),
    onClick =
      {
        ChannelStore.setMuted(ctx, vm.viewModelScope, ch.id, !ch.muted) {
          // ChannelStore hands this callback a value, which is shown as a toast with false as the
          // second argument.
          vm.showToast(
            it,
            false,
          )
        }
      },
  )
}
