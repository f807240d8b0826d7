package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** Confirm-destructive state shown before the Telegram bot is unlinked. */
@Composable
private fun UnlinkConfirm(model: AppViewModel, unlinking: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(Pal.redBgWeak)
            .border(1.dp, Pal.borderRed, RoundedCornerShape(14.dp))
            .padding(13.dp),
    ) {
        T("اتصال ربات قطع شود؟", vz(12.5, FontWeight.ExtraBold))
        Spacer(Modifier.height(8.dp))
        // This warns that queued bot messages are deleted, while app notifications and SMS are
        // left unchanged.
        T(
            "دیگر هیچ پیامی در ربات شما نمی‌آید و پیام‌هایی که در صف مانده‌اند هم پاک می‌شوند. " +
                "اعلان و پیامک همیشگی‌تان مثل قبل سر جایش می‌ماند و دست نمی‌خورد.",
            vz(11.0, color = Pal.body, lineHeight = 20.0),
        )
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // While an unlink is in flight, both buttons stop taking taps, so the confirm cannot
            // be sent twice and cancel cannot run mid-request. The confirm button also switches to
            // the neutral pill colour. weight(1f) gives it all the width the cancel button leaves.
            Box(
                Modifier
                    .weight(1f).height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (unlinking) Pal.pill else Pal.red)
                    .tap(enabled = !unlinking) { model.confirmTelegramUnlink() },
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps the label, including the in-progress text, on one line inside
                // the fixed 44dp height.
                T(
                    if (unlinking) "در حال قطع…" else "بله، قطع کن",
                    vz(12.5, FontWeight.ExtraBold,
                        color = if (unlinking) Pal.muted else Pal.ink),
                    maxLines = 1,
                )
            }
            // The cancel button has no weight, so its width is its label plus 18dp padding on each
            // side.
            Box(
                Modifier
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp)).background(Pal.pill)
                    .tap(enabled = !unlinking) { model.cancelTelegramUnlink() }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                T("انصراف", vz(12.5, FontWeight.Bold, color = Pal.pillFg),
                    maxLines = 1)
            }
        }
    }
}
