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
import com.lanvinix.marketpulse.net.TelegramLink
import com.lanvinix.marketpulse.net.TelegramStatus
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

// Draws the status card of the Telegram bot sheet.
@Composable
private fun StatusCard(link: TelegramLink, accent: Color, onCopy: () -> Unit) {
    // Active turns green only while relayOnline is true. An Active link with the relay down falls
    // back to accent, matching the paused title.
    val color = when {
        link.status == TelegramStatus.Error -> Pal.red
        link.status == TelegramStatus.Active && link.relayOnline -> Pal.green
        else -> accent
    }
    // Branch order matters. Error wins over everything, and an Active link with the relay offline
    // is caught before waitingForRelay and plain Active, so a stalled relay is never shown as a
    // working link.
    val title = when {
        link.status == TelegramStatus.Error -> "اتصال ربات مشکل دارد"
        link.status == TelegramStatus.Active && !link.relayOnline -> "وصل است، ارسال موقتا متوقف"
        link.waitingForRelay -> "ثبت شد، به‌زودی فعال می‌شود"
        link.status == TelegramStatus.Active -> "ربات شما وصل است"
        link.chatLinked -> "در حال تکمیل اتصال"
        else -> "منتظر Start شما در ربات"
    }
    // Keep these branches in the same order as title so the heading and the text always describe
    // the same state.
    val desc = when {
        link.status == TelegramStatus.Error ->
            "توکن را دوباره از BotFather کپی کنید و پایین بگذارید. اگر ربات را بلاک کرده‌اید، اول از بلاک درش بیاورید."
        link.status == TelegramStatus.Active && !link.relayOnline ->
            "اتصال شما سالم است ولی سرور تلگرام ما همین حالا در دسترس نیست. پیام‌ها در صف می‌مانند و به محض برگشتن فرستاده می‌شوند. کاری از شما لازم نیست."
        link.waitingForRelay ->
            "توکن شما ثبت شد. سرور تلگرام ما هنوز راه‌اندازی نشده و تا آن موقع پیامی فرستاده نمی‌شود. فعلا کاری از شما لازم نیست؛ به محض آماده شدن، همین‌جا از شما می‌خواهیم یک بار داخل ربات Start را بزنید. لازم نیست برنامه را به‌روز کنید."
        link.status == TelegramStatus.Active ->
            "از این به بعد هر اعلان و پیامکی که برایتان می‌فرستیم در همین ربات هم می‌آید."
        link.chatLinked ->
            "پیام شما رسید و اتصال تا چند لحظه دیگر کامل می‌شود. کار دیگری لازم نیست."
        else ->
            "وارد ربات خودتان شوید و دکمه Start را بزنید، یا کد زیر را برایش بفرستید. تا چند لحظه بعد اتصال کامل می‌شود."
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            T(title, vz(12.5, weight = FontWeight.ExtraBold, color = color),
                modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        T(desc, vz(11.0, lineHeight = 20.0, color = Pal.body))

        link.botUsername?.let {
            Spacer(Modifier.height(10.dp))
            InfoLine("نام ربات شما", "@$it", accent)
        }
        if (link.maskedToken.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            InfoLine("توکن ثبت‌شده", link.maskedToken, Pal.muted)
        }
        // The code is only needed until a chat is linked, so it is hidden afterwards even if
        // linkCode is still set.
        if (!link.chatLinked && link.linkCode.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            LinkCodeBox(link.linkCode, accent, onCopy)
        }
        if (link.pending > 0 || link.sent > 0) {
            Spacer(Modifier.height(10.dp))
            // With pending 3 and sent 5, both counts appear joined by " • ". If either is zero,
            // only the other part appears, with no separator.
            val q = buildString {
                if (link.pending > 0) append("${Fa.d(link.pending)} پیام در صف")
                if (link.pending > 0 && link.sent > 0) append(" • ")
                if (link.sent > 0) append("${Fa.d(link.sent)} پیام فرستاده شده")
            }
            T(q, vz(10.5, weight = FontWeight.SemiBold,
                color = Pal.muted2))
        }
        // lastError is shown only in Error status, so any lastError held in other states stays
        // hidden.
        if (link.status == TelegramStatus.Error) {
            link.lastError?.let {
                Spacer(Modifier.height(10.dp))
                T(it, vz(10.5, lineHeight = 18.0, color = Pal.redSoft))
            }
        }
    }
}
