/*
 * Fills a settings row with the terms value text, coloured by termsValueColor for the same view
 * model, then a chevron.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.RowChevron

@Composable
internal fun RowScope.HelpCardTermsRow(vm: AppViewModel) {
    ValueText(termsValueOf(vm), termsValueColor(vm))
    RowChevron()
}
