/*
 * Shows the label of the view model's current price basis as the row's value text, followed by a
 * chevron.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.RowChevron

@Composable
internal fun RowScope.OursCardBasisRow(vm: AppViewModel) {
    ValueText(basisLabel(vm.priceBasis))
    RowChevron()
}
