/*
 * Row-scoped composable lambda whose entire body is one RowChevron() call with no arguments.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal val SettingsRowChevron4: @Composable RowScope.() -> Unit = { RowChevron() }
