/*
 * Renders the mute state as a switch that is on whenever notifications aren't muted.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.TgSwitch

@Composable
fun RowScope.NotifyPageMuteSwitch(muted: Boolean) {
    TgSwitch(!muted)
}
