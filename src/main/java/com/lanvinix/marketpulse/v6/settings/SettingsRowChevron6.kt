/*
 * Row-scoped lambda with the same body as the others: one RowChevron() call with no arguments.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal val SettingsRowChevron6: @Composable RowScope.() -> Unit = { RowChevron() }
