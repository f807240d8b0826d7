/*
 * Row-scoped composable that draws a pill button and calls retryPlans on the view model when it is
 * clicked.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.settings.PillButton
import com.lanvinix.marketpulse.v6.tr

internal class RetryButton(
    private val vm: AppViewModel,
) {
    @Composable
    fun RowScope.Content() {
        // tr receives both a Persian and an English label.
        val retryLabel = tr("تلاش دوباره", "Retry")
        PillButton(retryLabel, onClick = { vm.retryPlans() })
    }
}
