/*
 * Stores a composable lambda with a RowScope receiver that draws only the shared RowChevron.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal val BasketRowTrailing: @Composable (RowScope.() -> Unit) = {
    RowChevron()
}
