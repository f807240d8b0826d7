/*
 * Supplies the notification row's switch, which shows on whenever the channel is not muted.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.net.V6Channels.Channel
import com.lanvinix.marketpulse.v6.TgSwitch

internal fun ServerInfoSwitchLambda(
  ch: Channel,
): @Composable RowScope.() -> Unit = {
  TgSwitch(!ch.muted)
}
