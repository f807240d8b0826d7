/*
 * Renders WhatYouGetCard for a lazy list item, using the purchase plan and accent colour fixed at
 * construction.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.net.PurchasePlan

internal class SwingLockedWhatYouGetCard(private val plan: PurchasePlan, private val accent: Color) {
    @Composable fun invoke(scope: LazyItemScope) { WhatYouGetCard(plan, accent) }
}
