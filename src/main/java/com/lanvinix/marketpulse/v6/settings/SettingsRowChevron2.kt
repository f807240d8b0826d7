/*
 * Row-scoped lambda that does nothing but call RowChevron() once, the same as SettingsRowChevron1.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal val SettingsRowChevron2: @Composable RowScope.() -> Unit = { RowChevron() }
