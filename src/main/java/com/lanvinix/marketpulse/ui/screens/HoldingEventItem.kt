/*
 * Renders one holding event as a lazy list item by handing the view model, the event and the
 * accent colour to the event card.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
fun LazyItemScope.HoldingEventItem(vm: AppViewModel, card: HoldingEvent, accent: Color) {
    HoldingEventCard(vm, card, accent)
}
