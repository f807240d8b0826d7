package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Jalali

/**
 * Bottom sheet confirming the terms were accepted. Back, the scrim, the corner X and the "close"
 * button all lead to closeTermsGate, so every exit takes the same path.
 */
@Composable
private fun TermsAcceptedView(model: AppViewModel) {
    val accent = LocalAccent.current
    // The stamp may be empty; the status label then drops the date instead of showing a dangling
    // dash.
    val s = Jalali.dayStampOfIso(model.termsAcceptedAt)
    BackHandler { model.closeTermsGate() }
    Box(
        Modifier.fillMaxSize().background(Pal.scrim).tap { model.closeTermsGate() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap handler consumes taps on the sheet, so they never reach the scrim's close
        // handler behind it. Clipping and background come before the insets, so the sheet colour
        // extends under the navigation bar.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet).navigationBarsPadding().tap { }
                .padding(top = 18.dp, start = 18.dp, end = 18.dp, bottom = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight lets the title take the remaining width, keeping the close button at its
                // full 32dp.
                Column(Modifier.weight(1f)) {
                    T("توافق‌نامه استفاده از خدمات", vz(16.0, FontWeight.ExtraBold))
                    Spacer(Modifier.height(3.dp))
                    T(
                        if (s.isNotEmpty()) "پذیرفته‌اید — $s" else "پذیرفته‌اید",
                        vz(11.5, FontWeight.Bold, color = Pal.green), maxLines = 1,
                    )
                }
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(11.dp)).background(Pal.circle).tap { model.closeTermsGate() }, contentAlignment = Alignment.Center) {
                    Icon(Ic.close, size = 16.dp, tint = Pal.muted)
                }
            }
            Spacer(Modifier.height(14.dp))
            // Top alignment keeps the check icon level with the first line when the text wraps.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner).padding(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Ic.check, size = 18.dp, tint = Pal.green)
                Spacer(Modifier.width(10.dp))
                T(
                    "شما همه بندهای این توافق‌نامه را پذیرفته‌اید. نیازی به کار دیگری نیست. هر وقت خواستید می‌توانید متن کامل را دوباره بخوانید.",
                    vz(11.5, lineHeight = 21.0, color = Pal.body), modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(accent).tap { model.openTermsDocument() }, contentAlignment = Alignment.Center) {
                T("خواندن متن کامل توافق‌نامه", vz(13.0, FontWeight.ExtraBold, color = Pal.ink))
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp)).tap { model.closeTermsGate() }, contentAlignment = Alignment.Center) {
                T("بستن", vz(12.0, FontWeight.Bold, color = Pal.muted2))
            }
        }
    }
}
