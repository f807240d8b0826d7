package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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

// Body of a rights-issue holding event: title, explanation, the paid/sold choices,
// the inputs and preview for the chosen kind, and the snooze action.
@Composable
private fun EvtRightsBody(model: AppViewModel, event: HoldingEvent, color: Color) {
    val kind = model.myHoldingEventKind
    val busy = model.myHoldingEventBusy
    T(
        evtOr(event.text.title, tpl("افزایش سرمایه {symbol} از نوع حق تقدم بوده", "symbol" to event.symbol)),
        vz(13.5, FontWeight.ExtraBold),
    )
    Spacer(Modifier.height(7.dp))
    T(
        evtOr(
            event.text.body,
            tpl(
                "نماد {rightsSymbol} در بازار معامله شده. یعنی این افزایش سرمایه سهم جایزه نبوده و شما یا باید برایش پول واریز می‌کردید یا حق تقدمتان فروخته می‌شد. کدام یک برای شما اتفاق افتاد؟",
                "rightsSymbol" to (event.rights?.symbol ?: ""),
            ),
        ),
        vz(11.0, lineHeight = 20.0, color = Pal.body),
    )
    Spacer(Modifier.height(13.dp))
    // Both choices read the same model kind, so selecting one deselects the other.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Choices and the snooze button are disabled while myHoldingEventBusy is set, so the
        // choice cannot change while an action is running.
        EvtChoice(
            label = evtBtnLabel(event, "paid", "پول واریز کردم"),
            selected = kind == HoldingEventKind.RightsPaid,
            color = color,
            enabled = !busy,
            onClick = { model.setHoldingEventKind(event, HoldingEventKind.RightsPaid) },
        )
        EvtChoice(
            label = evtBtnLabel(event, "sold", "پول واریز نکردم، حق تقدمم فروخته شد"),
            selected = kind == HoldingEventKind.RightsSold,
            color = color,
            enabled = !busy,
            onClick = { model.setHoldingEventKind(event, HoldingEventKind.RightsSold) },
        )
    }
    // Inputs and preview appear only once a rights kind is chosen. The isRights check also hides
    // them when the model holds a kind that is not a rights kind.
    if (kind != null && kind.isRights) {
        Spacer(Modifier.height(13.dp))
        EvtInputs(model, event, kind, color)
        EvtPreviewAndConfirm(model, event, kind, false, color)
    }
    Spacer(Modifier.height(12.dp))
    // Snooze is always shown, whether or not a choice is selected, so the user can defer without
    // picking paid or sold.
    EvtBtn(
        evtBtnLabel(event, "unknown", "هنوز هیچ کاری نکرده‌ام"),
        Pal.card,
        Pal.body,
        Modifier.fillMaxWidth(),
        enabled = !busy,
        onClick = { model.snoozeHoldingEvent(event) },
    )
    Spacer(Modifier.height(7.dp))
    // This note sits directly under the snooze button and explains that deferring is acceptable.
    T(
        evtOr(
            event.text.unknownNote,
            "باشد. اگر تا چند هفته دیگر کاری نکنید، معمولا کارگزار خودش حق تقدم شما را می‌فروشد و پولش را به حسابتان می‌ریزد. هر وقت آن پول آمد، همین‌جا بگویید.",
        ),
        vz(10.0, lineHeight = 18.0, color = Pal.muted2),
    )
}
