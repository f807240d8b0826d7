/*
 * Lazy-list entry that draws a ScopeNote from the view model's note variant and bronze bonus days,
 * read each time it is invoked, plus the accent colour.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.lanvinix.marketpulse.ui.AppViewModel

internal class ScopeNoteItem(private val vm: AppViewModel, private val accent: Color) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ScopeNote(vm.noteVariant, vm.bronzeBonusDays, accent)
    }
}
