package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.components.Card
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

@Composable
fun BasketCapitalCard(model: AppViewModel, basket: RiskBasket, onEdit: () -> Unit) {
    // Read once so every branch below agrees on whether the capital is set.
    val cap = model.capitalOfBasket(basket)
    // When the basket's capital is missing, the card asks for it and
    // offers an action to enter it; otherwise it shows the amount.
    Card(padding = 14.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text whatever width the button leaves, so the button keeps its
            // natural size and long labels wrap instead of squeezing it.
            Column(Modifier.weight(1f)) {
                T(if (cap == null) "سرمایه سبد ${basket.label} را وارد کنید" else "سرمایه سبد ${basket.label}", vz(12.5, FontWeight.ExtraBold), maxLines = 2)
                Spacer(Modifier.height(4.dp))
                T(
                    if (cap == null) "تا وارد نکنید نمی\u200cتوانیم بگوییم از هر نماد این سبد چقدر بخرید." else Fa.grp(cap) + " تومان",
                    vz(if (cap == null) 11.0 else 13.0, FontWeight.Bold, 20.0, if (cap == null) Pal.muted2 else Pal.text),
                )
            }
            // Order matters: clip comes before background so the fill follows the rounded corners,
            // and tap comes before padding so the padded area is clickable too. The same onEdit
            // runs whether the capital is being entered or changed.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(if (cap == null) Pal.greenBg else Pal.pill)
                    .tap { onEdit() }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                T(
                    if (cap == null) "وارد کردن" else "تغییر",
                    vz(11.5, FontWeight.ExtraBold, color = if (cap == null) Pal.green else Pal.pillFg),
                    maxLines = 1,
                )
            }
        }
    }
}
