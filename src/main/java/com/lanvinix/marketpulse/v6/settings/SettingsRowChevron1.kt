/*
 * Row-scoped composable lambda whose only content is a single RowChevron call with no arguments.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal val SettingsRowChevron1: @Composable RowScope.() -> Unit = { RowChevron() }
