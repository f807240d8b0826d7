/*
 * Invoking the item draws BasketPickerCard with the view model and the chosen flag, both fixed at
 * construction.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

// Portfolio list item: basket picker
internal class BasketPickerItem(private val vm: AppViewModel, private val chosen: Boolean) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // chosen passes through unchanged.
        BasketPickerCard(vm, chosen)
    }
}
