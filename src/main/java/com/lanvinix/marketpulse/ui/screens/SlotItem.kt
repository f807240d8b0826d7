package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

// Portfolio list item: top slot
internal class SlotItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The slot key is fixed, so every instance fills the same slot.
        Slot(vm, "portfolio.top")
    }
}
