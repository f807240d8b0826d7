package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.net.HoldingEventKind
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

@Composable
private fun EvtNewBody(model: AppViewModel, event: HoldingEvent, tint: Color) {
    // پیش‌فرض: حدس خودکار (افزایش سرمایه). با «نه، چیز دیگری بود» گزینه‌ها باز می‌شوند.
    val open = model.myHoldingEventOptionsOpen
    // With the options closed, the kind is always CapitalIncrease, so the inputs below show at
    // once. With them open, the user's pick is used and may be null, which hides the inputs and
    // preview until a kind is chosen.
    val kind = if (open) model.myHoldingEventKind else HoldingEventKind.CapitalIncrease

    // ── ۱) متن رخداد (از سرور؛ خالی ⇒ قالب fallback) ──
    T(
        evtOr(
            event.text.title,
            tpl(
                "نماد {symbol} با قیمت جدید باز شد",
                "symbol" to event.symbol,
            ),
        ),
        vz(13.5, FontWeight.ExtraBold),
    )
    Spacer(Modifier.height(7.dp))
    T(
        evtOr(
            event.text.body,
            "این نماد چند روز بسته بود و حالا با قیمت کمتری باز شده. " +
                "معمولا یعنی شرکت افزایش سرمایه داده و تعداد سهم شما بیشتر شده. " +
                "تا وقتی تایید نکنید، سود و زیان این نماد را نشان نمی‌دهیم چون درست نیست.",
        ),
        vz(11.0, lineHeight = 20.0, color = Pal.body),
    )

    // ── ۲) در حالت خودکار: تحلیلِ حدس. در حالت آپشن‌ها: جایش گزینه‌ها می‌آید. ──
    if (!open) {
        // A server-sent guess wins. Otherwise a percent text builds the template. A blank percent
        // gives null, so no guess box is drawn rather than one with an empty number.
        val g = event.text.guess ?: evtPctText(event).takeIf { it.isNotBlank() }
            ?.let { tpl("حدس ما: افزایش سرمایه {pct} درصد از نوع سهم جایزه", "pct" to it) }
        if (g != null) {
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(Pal.card).padding(horizontal = 11.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                T(g, vz(11.0, FontWeight.ExtraBold, lineHeight = 19.0, color = Pal.text))
            }
        }
    } else {
        Spacer(Modifier.height(12.dp))
        // The options take the place of the guess box and are never shown alongside it.
        EvtOptions(model, event, tint)
    }

    // ── ۳) ورودی‌های کسر و پیش‌نمایش/تایید ──
    if (kind != null) {
        Spacer(Modifier.height(13.dp))
        EvtInputs(model, event, kind, tint)
        EvtPreviewAndConfirm(model, event, kind, false, tint)
    }

    Spacer(Modifier.height(11.dp))
    // ── ۴) دو دکمهٔ خودکار + ته‌ردیف ──
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // "Other" only opens the options. Once they are open, "later" is the only button left in
        // the row and its weight fills the width.
        if (!open) {
            EvtBtn(
                evtBtnLabel(event, "other", "نه، چیز دیگری بود"), Pal.card, Pal.body,
                Modifier.weight(1f), !model.myHoldingEventBusy,
                { model.setHoldingEventOptionsOpen(true) },
            )
        }
        EvtBtn(
            evtBtnLabel(event, "later", "بعدا می‌گویم"), Pal.card, Pal.muted,
            Modifier.weight(1f), !model.myHoldingEventBusy,
            { model.snoozeHoldingEvent(event) },
        )
    }
    Spacer(Modifier.height(8.dp))
    // All three buttons receive !myHoldingEventBusy, so they share one busy flag.
    EvtBtn(
        evtBtnLabel(event, "nothing", "هیچ اتفاقی نیفتاده"), Pal.card, Pal.muted2,
        Modifier.fillMaxWidth(), !model.myHoldingEventBusy,
        { model.rejectHoldingEvent(event) },
    )
}
