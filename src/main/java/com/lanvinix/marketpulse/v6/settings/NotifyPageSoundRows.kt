/*
 * Builds three navigation rows that each hand off to a system settings screen through Notifier.
 * The first two open a single notification channel by its id, and the last opens the app-wide
 * notification page. The rows hold no state of their own, and each shows only a right arrow as its
 * trailing hint.
 */
package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

/**
 * Rows that open Android's sound settings for the signal and notes channels and the app's notification settings.
 */
@Composable
fun ColumnScope.NotifyPageSoundRows(ctx: Context) {
    // Passes the channel id "signals" to Notifier. Unlike the two rows below, this row sets no
    // divider.
    SettingRow(
        tr("آهنگ سیگنال‌ها", "Signal tone"),
        tr("صدای اعلان خرید و فروش در اندروید", "Buy and sell alert sound in Android"),
        TgIcons.notificationsActive,
        Tiles.Notify,
        trailing = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        },
        onClick = {
            Notifier.openChannelSettings(ctx, "signals")
        },
    )
    // Follows the same pattern with the "notes" channel id, which its labels tie to both note and
    // voice alerts.
    SettingRow(
        tr("آهنگ نکته‌ها و ویس‌ها", "Notes and voice tone"),
        tr("صدای اعلان نکته و ویس در اندروید", "Notes and voice alert sound in Android"),
        TgIcons.graphicEq,
        Tiles.Voices,
        divider = true,
        trailing = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        },
        onClick = {
            Notifier.openChannelSettings(ctx, "notes")
        },
    )
    // Opens the app's whole notification page rather than one channel, which its label says covers
    // tones and system permissions.
    SettingRow(
        tr("تنظیمات اعلان در اندروید", "Android notification settings"),
        tr("انتخاب آهنگ اعلان و اجازه‌های سیستمی", "Tones and system permissions"),
        TgIcons.settings,
        Tiles.Gray,
        divider = true,
        trailing = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        },
        onClick = {
            Notifier.openAppNotificationSettings(ctx)
        },
    )
}
