/*
 * Supplies the version 6 explanation as a composable lambda with a ColumnScope receiver, so it can
 * sit inside a column-based settings group. It passes a Persian and an English text to tr, then
 * hands that result to T together with tg(size = 15f, lineHeight = 24f) and 16dp padding.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * Both strings carry the same message: the new layout, that nothing from version 5 was removed,
 * and that "Version 5 settings" still shows everything. Edit them together so the two languages
 * stay in step.
 */
internal val GroupCardNote: @Composable ColumnScope.() -> Unit = {
    T(
        tr(
            "نسخه 6 ظاهری تازه به شکل پیام‌رسان دارد: هر بخش اپ یک کانال است، پورتفو تب جدای خودش را دارد و تنظیمات و پروفایل مثل پیام‌رسان‌های امروزی چیده شده‌اند. زبان اپ هم حالا فارسی یا انگلیسی است و همه عددها با رقم انگلیسی نوشته می‌شوند. هیچ امکانی از نسخه 5 حذف نشده و هر چیز جای تازه خودش را دارد؛ اگر چیزی را پیدا نکردید، «تنظیمات نسخه 5» همه را مثل قبل نشان می‌دهد.",
            "Version 6 has a fresh messenger-style design: every part of the app is a channel, the portfolio has its own tab, and settings and profile are laid out like today's messengers. The app can now be in Persian or English, and all numbers use English digits. Nothing from version 5 was removed; everything has a new place. If you can't find something, \u201cVersion 5 settings\u201d shows it all as before."
        ),
        tg(size = 15f, lineHeight = 24f),
        Modifier.padding(16.dp)
    )
}
