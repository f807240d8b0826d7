/*
 * Places the view-model-driven Suggestions content as a single item in the settings tab's lazy
 * list.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
fun LazyItemScope.SettingsTabSuggestionsItem(
    vm: AppViewModel
) {
    Suggestions(vm)
}
