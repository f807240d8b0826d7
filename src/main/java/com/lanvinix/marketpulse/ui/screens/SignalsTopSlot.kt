/*
 * Lazy-list item adapter that renders the "signals.top" slot for the view model, ignoring the item
 * scope.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

@Suppress("UNUSED_PARAMETER")
private class SignalsTopSlot(private val vm: AppViewModel) {
    @Composable operator fun invoke(scope: LazyItemScope) { Slot(vm, "signals.top") }
}
