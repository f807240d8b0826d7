/*
 * Row-scoped composable lambda that draws one RowChevron, matching the other SettingsRowChevron
 * values shown here.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal val SettingsRowChevron3: @Composable RowScope.() -> Unit = { RowChevron() }
