/*
 * Binds a view model, a swing status and an accent colour for a list item that draws SwingCard
 * from them.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.AppViewModel

private class ProfileSwingItem(
    private val vm: AppViewModel,
    private val swing: com.lanvinix.marketpulse.net.SwingStatus,
    private val accent: Color,
) {
/**
 * The scope and index arguments are ignored, so every index draws the same card.
 */
@Composable operator fun invoke(_scope: LazyItemScope, _it: Int) = SwingCard(vm, swing, accent)
}
