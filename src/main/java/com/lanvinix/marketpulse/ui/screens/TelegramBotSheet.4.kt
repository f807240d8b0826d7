package com.lanvinix.marketpulse.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

private fun copyToClipboard(context: Context, text: String) {
    // Any failure while copying is swallowed, so the caller gets no signal whether the text
    // reached the clipboard.
    runCatching {
        // A missing or non-ClipboardManager service gives null here, and the copy is then skipped.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText("cheshm-oghab", text))
    }
}

/** Numbered setup steps for the Telegram bot, with a private-use note. */
@Composable
private fun HelpSteps(steps: List<String>, accent: Color) {
    // Clipping comes before background so the fill follows the rounded corners. Padding comes last
    // so it falls inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .border(1.dp, Pal.line, RoundedCornerShape(14.dp))
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        T(
            "ربات خودتان را این\u200cطور بسازید",
            vz(size = 12.0, weight = FontWeight.ExtraBold),
        )
        // Each step adds its spacer above itself, so no gap trails the last step. With an empty
        // list only the heading and the note show.
        steps.forEachIndexed { index, step ->
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Step number badge.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Pal.pill),
                    contentAlignment = Alignment.Center,
                ) {
                    // Index is zero-based, so the first step shows 1.
                    T(
                        Fa.d(index + 1),
                        vz(size = 10.0, weight = FontWeight.ExtraBold, color = accent),
                        maxLines = 1,
                    )
                }
                // Weight gives the text the width left after the badge, so long steps wrap instead
                // of pushing the badge aside.
                T(
                    step,
                    vz(size = 11.0, lineHeight = 20.0, color = Pal.body),
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        T(
            "ربات مال خودتان است و فقط شما در آن پیام می\u200cگیرید. هر وقت خواستید می\u200cتوانید اتصال را از همین\u200cجا قطع کنید.",
            vz(size = 10.0, lineHeight = 18.0, color = Pal.muted2),
        )
    }
}
