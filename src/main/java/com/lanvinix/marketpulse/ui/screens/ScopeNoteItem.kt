package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

import com.lanvinix.marketpulse.ui.AppViewModel

/**
 * Lazy list item body; the note variant and bonus days are read from the view model each time the
 * item runs.
 */
internal class ScopeNoteItem(private val vm: AppViewModel, private val accent: Color) :
    (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        ScopeNote(vm.noteVariant, vm.bronzeBonusDays, accent)
    }
}
