/*
 * Supplies a column slot that renders ChatPreview with its flag set to true.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val AlertChatPreview: @Composable (ColumnScope.() -> Unit) = {
    ChatPreview(true)
}
