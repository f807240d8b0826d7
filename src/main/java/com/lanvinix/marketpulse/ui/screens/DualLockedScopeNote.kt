/*
 * Renders ScopeNote for a lazy list item, reading noteVariant and bronzeBonusDays from the view
 * model on each call and passing the accent colour.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.AppViewModel

internal class DualLockedScopeNote(private val vm: AppViewModel, private val accent: Color) {
    @Composable fun invoke(scope: LazyItemScope) { ScopeNote(vm.noteVariant, vm.bronzeBonusDays, accent) }
}
