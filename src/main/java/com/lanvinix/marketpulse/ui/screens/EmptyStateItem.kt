package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel

// Empty/loading state row; the action opens the import dialog.
class EmptyStateItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The action only shows the import dialog, and the loading flag passes through unchanged.
        EmptyState(vm.myHoldingsLoading, { vm.myImport.show() })
    }
}
