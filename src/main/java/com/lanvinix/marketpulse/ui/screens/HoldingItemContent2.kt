/*
 * Looks up items[index], casts it to MyHolding and draws a HoldingCard with vm and accent, as
 * HoldingItemContent does.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.ui.AppViewModel

class HoldingItemContent2(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry is not a MyHolding.
        val h = items[index] as MyHolding
        HoldingCard(vm, h, accent)
    }
}
