/*
 * Shows the running device with the passed app version and the Android release, labelled online in
 * the accent colour. Below it is a row flagged as danger that only calls the supplied askLogout
 * callback.
 */
package com.lanvinix.marketpulse.v6.settings

import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

/**
 * Current-device summary and logout action for the V6 security settings page.
 */
@Composable
fun ColumnScope.SecurityPageGroup(version: String, askLogout: () -> Unit, accent: Color) {
    // The subtitle reads Build.VERSION.RELEASE at composition. For example, version "2.1" on
    // Android 14 gives "Northwind VIP 2.1 · Android 14".
    KitRow(
        title = deviceName(),
        sub = tr(
            "VIP نورث‌ویند $version · اندروید ${Build.VERSION.RELEASE}",
            "Northwind VIP $version · Android ${Build.VERSION.RELEASE}",
        ),
        bg = Tiles.Security,
        icon = TgIcons.phoneAndroid,
        trailing = { SecurityPageAccentText(accent) },
    )
    // The row only forwards the tap to askLogout.
    SettingRow(
        tr("خروج از حساب روی این دستگاه", "Log out on this device"),
        icon = TgIcons.logout, divider = true, danger = true,
        onClick = askLogout,
    )
}
