/*
 * Row-scoped composable lambda that draws a TgSwitch and passes V6Prefs.fullscreen as its only
 * argument.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.V6Prefs

internal val SettingsRowSwitch: @Composable RowScope.() -> Unit = {
    TgSwitch(V6Prefs.fullscreen)
}
