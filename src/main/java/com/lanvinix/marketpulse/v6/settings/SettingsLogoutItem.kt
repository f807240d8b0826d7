/*
 * Draws the log-out row as its own settings list item. The row sits alone inside a group card and
 * is styled as dangerous, and a click only calls the askLogout callback that was passed in.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

/** آیتم‌های لیست تنظیمات — هر بلوک در فایل جداست. */
internal class SettingsLogoutItem(
    private val askLogout: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 14 dp top padding puts space between this card and the card above it in the list.
        GroupCard(Modifier.padding(top = 14.dp)) {
            SettingRow(
                title = tr("خروج از حساب", "Log out"),
                icon = TgIcons.logout, danger = true,
                onClick = askLogout,
            )
        }
    }
}
