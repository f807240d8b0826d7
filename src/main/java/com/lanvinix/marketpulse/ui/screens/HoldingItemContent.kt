/*
 * Renders the list entry at a given index as a HoldingCard, passing through the view model and the
 * accent colour.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.ui.AppViewModel

class HoldingItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at index must be a MyHolding, or the cast throws.
        @Suppress("UNCHECKED_CAST")
        val h = items[index] as MyHolding
        HoldingCard(vm, h, accent)
    }
}
