package com.lanvinix.marketpulse.ui.screens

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

/** Quantity and/or cash inputs for a holding event, depending on what the kind needs. */
@Composable
private fun EvtInputs(model: AppViewModel, event: HoldingEvent, kind: HoldingEventKind, color: Color) {
    val busy = model.myHoldingEventBusy

    if (kind.needsQuantity) {
        FieldLabel(evtFieldLabel(event, kind, "newQty", "تعداد سهم شما الان در کارگزاری چند تاست؟"))
        InputBox(model.myHoldingEventQtyText, { model.setHoldingEventQtyText(it) }, enabled = !busy, numeric = true, accent = color)
        Spacer(Modifier.height(6.dp))
        T(
            evtFieldHint(event, kind, "newQty", evtOr(event.text.checkBroker, "لطفا تعداد سهم را با برنامه کارگزاری خودتان مقایسه کنید. اگر فرق داشت، عدد درست را همین\u200cجا وارد کنید.")),
            vz(9.5, lineHeight = 17.0, color = Pal.muted2),
        )
    }

    if (kind.needsCash) {
        // The gap is only needed when the quantity field sits above the cash field.
        if (kind.needsQuantity) Spacer(Modifier.height(12.dp))
        // The cash direction picks both the server text key and the fallback wording.
        val cashKey = if (kind.cashIsOutgoing) "cashOut" else "cashIn"
        val fallback = if (kind.cashIsOutgoing) "چند تومان از حساب شما رفت؟" else "چند تومان به حساب شما آمد؟"
        FieldLabel(evtFieldLabel(event, kind, cashKey, fallback))
        InputBox(model.myHoldingEventCashText, { model.setHoldingEventCashText(it) }, enabled = !busy, numeric = true, accent = color)
        Spacer(Modifier.height(6.dp))
        T(
            evtFieldHint(event, kind, cashKey, evtOr(event.text.hintEstimate, "این عدد تخمین ماست. اگر با فیش کارگزاری\u200cتان نمی\u200cخواند، خودتان درستش کنید.")),
            vz(9.5, lineHeight = 17.0, color = Pal.muted2),
        )
    }
}

/** Shows the preview and validation error, then either the preview or the confirm button. */
@Composable
private fun EvtPreviewAndConfirm(
    model: AppViewModel,
    event: HoldingEvent,
    kind: HoldingEventKind,
    correct: Boolean,
    color: Color,
) {
    val busy = model.myHoldingEventBusy
    val qtyText = model.myHoldingEventQtyText
    val cashText = model.myHoldingEventCashText
    val error = evtValidate(event, kind, qtyText, cashText, correct)
    val previewFresh = model.holdingEventPreviewFresh(event, kind, correct)
    val preview = model.myHoldingEventPreview
    // A preview that is not fresh for this event, kind and correct flag is treated as absent, so
    // it is hidden and the preview button comes back.
    val canPreview = previewFresh && preview != null
    // Confirm is offered only once a fresh server preview lists what it expects.
    val canConfirm = canPreview && preview!!.expect.isNotEmpty()

    if (canPreview) {
        Spacer(Modifier.height(12.dp))
        // The `!!` cannot fail here because `canPreview` already required a non-null preview.
        EvtPreviewBox(preview!!)
    }

    // Only show the validation error once the user has typed something.
    if (error != null && (qtyText.isNotBlank() || cashText.isNotBlank())) {
        Spacer(Modifier.height(9.dp))
        T(error, vz(10.0, FontWeight.Bold, 18.0, Pal.red))
    }

    Spacer(Modifier.height(12.dp))
    if (canConfirm) {
        // The error is recomputed from the current texts on each recomposition, so confirm is
        // disabled by any invalid input.
        EvtBtn(evtBtnLabel(event, "confirm", "درست است، اعمال کن"), color, Pal.ink, Modifier.fillMaxWidth(), !busy && error == null) {
            model.applyHoldingEvent(event, kind, correct)
        }
    } else {
        // Also shown when a fresh preview lists no expectations, so the user can only preview
        // again, never confirm. The button is greyed out exactly when it is disabled.
        EvtBtn(
            evtBtnLabel(event, "preview", "ببین چه می\u200cشود"),
            if (error == null && !busy) color else Pal.chipOffBg,
            if (error == null && !busy) Pal.ink else Pal.muted2,
            Modifier.fillMaxWidth(),
            !busy && error == null,
        ) { model.previewHoldingEvent(event, kind, correct) }
    }
}
