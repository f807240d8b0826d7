package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

// ═════════════════════════════════════════════════════════════════════
//  HOLDINGS
// ═════════════════════════════════════════════════════════════════════
@Composable
private fun CashRow(cash: Double, percent: Double, capital: Double?) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("پول نقد", vz(14.5, FontWeight.ExtraBold, color = Pal.green), maxLines = 1)
            Spacer(Modifier.width(8.dp))
            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.pill)
                .padding(horizontal = 8.dp, vertical = 3.dp)) {
                // تا یک رقم اعشار (مثلاً 12.3٪)
                val r = kotlin.math.round(percent * 10) / 10.0
                // A whole value drops its trailing ".0", so 12.04 shows as "12" while 12.345 shows
                // as "12.3".
                val nicePct = if (r == kotlin.math.floor(r)) r.toInt().toString() else r.toString()
                T("${Fa.d(nicePct)}٪ از سبد",
                    vz(10.0, FontWeight.Bold, color = Pal.pillFg))
            }
            // The weight takes all leftover width, pushing the amount column to the row's end.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // The amount is forced left-to-right so its digit groups keep their order inside
                // right-to-left text.
                T(Fa.grp(cash), vz(14.0, FontWeight.ExtraBold, color = Pal.text).ltr(), maxLines = 1)
                Spacer(Modifier.height(2.dp))
                T("تومان مدیر", vz(9.0, FontWeight.Bold, color = Pal.muted2), maxLines = 1)
            }
        }
        // اگر سرمایهٔ کل مشخص باشد، همان نقد را به تومان هم نشان بده
        val cap = capital
        // Null or non-positive capital hides this line, so zero never produces a "0 toman"
        // estimate.
        if (cap != null && cap > 0) {
            Spacer(Modifier.height(6.dp))
            // This is the user's share of the cash: capital 10,000,000 at 25 percent gives
            // 2,500,000.
            T("از سرمایه شما در این سبد، حدود ${Fa.grp(cap * percent / 100.0)} تومان نقد می\u200cماند",
                vz(11.5, FontWeight.Medium, color = Pal.muted, lineHeight = 20.0), maxLines = 2)
        }
    }
}
