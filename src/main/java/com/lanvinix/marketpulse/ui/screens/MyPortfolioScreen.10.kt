package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.net.HoldingEventKind
import com.lanvinix.marketpulse.ui.AppViewModel

// Draws the column of holding event option choices for one holding event.
// Without server-provided options, the default set of kinds is offered.
@Composable
private fun EvtOptions(model: AppViewModel, event: HoldingEvent, color: Color) {
    val kind = model.myHoldingEventKind
    val bus = model.myHoldingEventBusy
    // Server options keep their own order; otherwise these five kinds appear in this fixed order.
    val cards = if (event.options.isNotEmpty()) event.options.map { it.kind } else listOf(HoldingEventKind.CapitalIncrease, HoldingEventKind.CashDividend, HoldingEventKind.Both, HoldingEventKind.RightsPaid, HoldingEventKind.RightsSold)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        cards.forEach { k ->
            val fb = evtLocalOption(k)
            val opt = event.optionOf(k)
            val title = evtOr(opt?.label, fb.first)
            val hint = evtOr(opt?.hint, fb.second)
            val sel = kind == k
            // While the model reports busy, every option is disabled together.
            val enabled = !bus
            // Keyed on model, event and kind so the click lambda keeps its identity across
            // recompositions and EvtOption can skip redrawing, yet is rebuilt when any key
            // changes.
            val onClick = remember(model, event, k) { { model.setHoldingEventKind(event, k) } }
            EvtOption(title, hint, sel, color, enabled, onClick)
        }
    }
}
