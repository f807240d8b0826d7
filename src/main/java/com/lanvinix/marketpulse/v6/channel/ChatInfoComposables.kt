package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

// Trailing chevrons for the setting rows of the chat info screen, in screen order.
internal val firstRowChevron: @Composable RowScope.() -> Unit = { RowChevron() }
/**
 * Each val holds one lambda created once, so rows reuse it across recompositions.
 */
internal val secondRowChevron: @Composable RowScope.() -> Unit = { RowChevron() }
internal val thirdRowChevron: @Composable RowScope.() -> Unit = { RowChevron() }
