package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.net.HoldingEventKind
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/**
 * Asks how a capital increase that was recorded as bonus shares was really settled,
 * now that it turned out to be rights: paid in, rights sold, or keep the recorded numbers.
 */
@Composable
private fun EvtFixBody(model: AppViewModel, event: HoldingEvent, vColor: Color) {
    // Both values come from the model, so this body only renders state; the choice and the
    // in-flight flag live outside it.
    val kind = model.myHoldingEventKind
    val busy = model.myHoldingEventBusy
    T(
        evtOr(event.text.title, tpl("باید عدد {symbol} را اصلاح کنیم", "symbol" to event.symbol)),
        vz(13.5, FontWeight.ExtraBold)
    )
    Spacer(Modifier.height(7.dp))
    T(
        evtOr(event.text.body, tpl(
            "قبلا گفتید افزایش سرمایه {symbol} از نوع سهم جایزه بوده و ما بر همان اساس تعداد سهم و قیمت خریدتان را عوض کردیم. " +
                "حالا نماد {rightsSymbol} در بازار معامله شده، یعنی آن افزایش سرمایه حق تقدم بوده و ریاضی\u200cاش فرق دارد. " +
                "تا وقتی خودتان تایید نکنید، هیچ عددی را عوض نمی\u200cکنیم.",
            "symbol" to event.symbol, "rightsSymbol" to (event.rights?.symbol ?: "")
        )), vz(11.0, lineHeight = 20.0, color = Pal.body)
    )
    Spacer(Modifier.height(13.dp))
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every button here is disabled while busy, so a second choice cannot start while one is
        // still being processed.
        EvtChoice(evtBtnLabel(event, "paid", "درست است، پول واریز کرده بودم"),
            kind == HoldingEventKind.RightsPaid, vColor, !busy) {
            model.setHoldingEventKind(event, HoldingEventKind.RightsPaid)
        }
        EvtChoice(evtBtnLabel(event, "sold", "درست است، حق تقدمم فروخته شد"),
            kind == HoldingEventKind.RightsSold, vColor, !busy) {
            model.setHoldingEventKind(event, HoldingEventKind.RightsSold)
        }
    }
    // Inputs and preview appear only after a rights kind is picked; a null kind means no choice
    // yet, so nothing is shown.
    if (kind != null && kind.isRights) {
        Spacer(Modifier.height(13.dp))
        EvtInputs(model, event, kind, vColor)
        EvtPreviewAndConfirm(model, event, kind, true, vColor)
    }
    // keep the recorded numbers and dismiss
    Spacer(Modifier.height(12.dp))
    EvtBtn(evtBtnLabel(event, "keep", "نه، همان که ثبت کردم درست است"), Pal.card, Pal.muted, Modifier.fillMaxWidth(), !busy) { model.dismissHoldingEventRights(event) }
}
