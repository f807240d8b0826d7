package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.TelegramLink
import com.lanvinix.marketpulse.net.TelegramStatus
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz

@Composable
private fun TokenExample() {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.inner)
            .padding(horizontal = 11.dp, vertical = 10.dp),
    ) {
        T("نمونه پیام BotFather:", vz(10.0, FontWeight.Bold, color = Pal.muted2))
        Spacer(Modifier.height(6.dp))
        T(
            "Done! Congratulations on your new bot.\nYou will find it at t.me/example_bot\n\nUse this token to access the HTTP API:",
            vz(10.0, lineHeight = 17.0, color = Pal.muted3).ltr(),
        )
        Spacer(Modifier.height(4.dp))
        T(
            "0000000000:YOUR_BOT_TOKEN_PLACEHOLDER",
            vz(10.5, FontWeight.Bold, lineHeight = 17.0, color = Pal.body).ltr(),
        )
        Spacer(Modifier.height(4.dp))
        T("Keep your token secure and store it safely.", vz(10.0, lineHeight = 17.0, color = Pal.muted3).ltr())
    }
}

/* ============================ اقدام‌ها ============================ */

@Composable
private fun Actions(
    model: AppViewModel,
    link: TelegramLink,
    editing: Boolean,
    linkedNow: Boolean,
    gold: Color,
    interacting: Boolean,
    onReplace: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        if (editing) {
            // Save stays disabled while a request is in flight and whenever the draft is blank, so
            // an empty token is never submitted.
            val saveEnabled = !interacting && model.telegramTokenDraft.isNotBlank()
            // Order matters: the in-progress label wins over both others, and a linked bot gets
            // the replace wording instead of first-time setup.
            val saveLabel = when {
                interacting -> "در حال ثبت…"
                link.linked -> "ثبت توکن تازه"
                else -> "ثبت و اتصال ربات"
            }
            SheetAction(saveLabel, primary = true, enabled = saveEnabled, gold = gold) { model.saveTelegramToken() }
            // Cancel appears only when an already linked bot is being edited; first-time setup has
            // no state to return to.
            if (linkedNow && link.linked) {
                Spacer(Modifier.height(9.dp))
                T(
                    text = "انصراف از تغییر توکن",
                    style = vz(11.5, FontWeight.SemiBold, color = Pal.muted),
                    modifier = Modifier.tap(enabled = !interacting) { onCancel() },
                )
            }
        }
        // Everything below needs an existing link and shows both in and out of edit mode.
        if (link.linked) {
            // The test action is hidden while the link reports an error.
            if (link.status != TelegramStatus.Error) {
                if (editing) Spacer(Modifier.height(9.dp))
                val testLabel = if (link.chatLinked) "ارسال پیام آزمایشی" else "بررسی اتصال"
                // While editing, save is the primary action, so the test action is shown as
                // secondary.
                SheetAction(testLabel, primary = !editing, enabled = !interacting, gold = gold) { model.sendTelegramTest() }
            }
            // Hidden while editing, since token replacement is already open.
            if (!editing) {
                Spacer(Modifier.height(9.dp))
                T(
                    text = "تغییر توکن ربات",
                    style = vz(11.5, FontWeight.SemiBold, color = gold),
                    modifier = Modifier.tap(enabled = !interacting) { onReplace() },
                )
            }
            Spacer(Modifier.height(12.dp))
            T(
                text = "قطع اتصال ربات",
                style = vz(11.5, FontWeight.Bold, color = Pal.red),
                modifier = Modifier.tap(enabled = !interacting) { model.askTelegramUnlink() },
            )
        }
    }
}
