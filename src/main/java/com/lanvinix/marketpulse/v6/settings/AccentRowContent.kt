/*
 * Holds an AppViewModel and, when invoked inside a column, renders AccentRow for it, so callers
 * can use it like a composable.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/** Accent color row wrapper. */
internal class AccentRowContent(
    private val vm: AppViewModel
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        AccentRow(vm)
    }
}
