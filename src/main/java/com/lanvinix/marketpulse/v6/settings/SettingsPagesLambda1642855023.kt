package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

/**
 * Trailing slot with only a chevron and no value text before it.
 */
internal val SettingsPagesLambda1642855023: @Composable (RowScope.() -> Unit) = {
    RowChevron()
}
