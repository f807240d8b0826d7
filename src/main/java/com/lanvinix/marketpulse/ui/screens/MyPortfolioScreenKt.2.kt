package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.tr

// Shown when the portfolio has no holdings; while loading only the status line is shown.
@Composable
internal fun EmptyState(loading: Boolean, onAddClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Ic.inbox, size = 44.dp, tint = Pal.muted3)
        Spacer(Modifier.height(14.dp))
        // The same slot holds the loading text and the empty message, so the layout stays the same
        // when loading finishes.
        T(
            if (loading) "در حال دریافت…" else "هنوز سهمی ثبت نکرده‌اید",
            vz(13.0, FontWeight.ExtraBold, color = Pal.muted)
        )
        // While loading, only the icon and status line show; the hint and the add action appear
        // only after loading ends.
        if (!loading) {
            Spacer(Modifier.height(8.dp))
            T(
                "با دکمه «افزودن سهم» نماد، تعداد و قیمت سر به سرتان را وارد کنید\n" +
                    "تا سود و زیان خودتان را لحظه‌ای ببینید.",
                vz(11.0, lineHeight = 21.0, color = Pal.muted2)
            )
            Spacer(Modifier.height(14.dp))
            // Clipping before tap keeps the touch ripple inside the rounded corners, and padding
            // after tap makes the padded area part of the touch target.
            T(
                tr(
                    "یا همه را یک‌جا از اکسل سامانه دارا بیاورید",
                    "Or bring them all at once from the Dara Excel file"
                ),
                vz(12.0, FontWeight.ExtraBold, color = LocalAccent.current),
                Modifier.clip(RoundedCornerShape(10.dp)).tap(onClick = onAddClick)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            )
        }
    }
}
