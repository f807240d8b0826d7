/*
 * Binds a view model, a daily status and an accent colour for a list item that draws DailyCard
 * from them.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.AppViewModel

private class ProfileDailyItem(
    private val vm: AppViewModel,
    private val daily: com.lanvinix.marketpulse.net.DailyStatus,
    private val accent: Color,
) {
/**
 * The scope and index arguments are ignored, so every index draws the same card.
 */
@Composable operator fun invoke(_scope: LazyItemScope, _it: Int) = DailyCard(vm, daily, accent)
}
