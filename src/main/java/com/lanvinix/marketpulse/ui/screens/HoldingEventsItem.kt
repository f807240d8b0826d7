/*
 * Places the whole holding events list inside a single lazy list item.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
fun LazyItemScope.HoldingEventsItem(vm: AppViewModel) {
    HoldingEventsList(vm)
}
