package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.HoldingEventCardKind
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

// Draws the card listing the holding events awaiting action, or a note when there are none.
@Composable
fun HoldingEventsList(model: AppViewModel) {
    val events = model.myHoldingEventsActionable
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("رویدادهای بررسی‌نشده", style = vz(12.5, FontWeight.ExtraBold))
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.inner)
                    .tap(onClick = model::toggleHoldingEventsList),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ic.close, size = 13.dp, tint = Pal.muted)
            }
        }
        if (events.isEmpty()) {
            Spacer(Modifier.height(10.dp))
            T("رویداد بررسی‌نشده‌ای ندارید", style = vz(11.0, FontWeight.Bold, color = Pal.muted2))
        } else {
            events.forEach { e ->
                Spacer(Modifier.height(10.dp))
                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Pal.inner)
                        .tap { model.openHoldingEvent(e) }
                        .padding(horizontal = 11.dp, vertical = 10.dp),
                ) {
                    val fallback = when (e.card) {
                        HoldingEventCardKind.Rights -> tpl("افزایش سرمایه {symbol} از نوع حق تقدم بوده", "symbol" to e.symbol)
                        HoldingEventCardKind.Fix -> tpl("باید عدد {symbol} را اصلاح کنیم", "symbol" to e.symbol)
                        else -> tpl("نماد {symbol} با قیمت جدید باز شد", "symbol" to e.symbol)
                    }
                    T(
                        evtOr(e.text.title, fallback),
                        style = vz(11.0, FontWeight.ExtraBold, lineHeight = 19.0, color = Pal.text),
                    )
                    if (e.session.isNotBlank()) {
                        Spacer(Modifier.height(5.dp))
                        T(Fa.d(e.session), style = vz(9.5, FontWeight.Bold, color = Pal.muted2))
                    }
                }
            }
        }
    }
}
