package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons

/** Manage-devices row — opens the website security page. */
@Composable
fun ColumnScope.SecurityManageDevicesRow(ctx: Context, vm: AppViewModel) {
    // The click lambda is remembered per ctx and vm, so recomposition reuses it; a new lambda
    // capturing the current pair is built only when either changes.
    SettingRow(
        title = tr("مدیریت دستگاه\u200cها در سایت", "Manage devices on the website"),
        subtitle = tr("دیدن نشست\u200cهای فعال و بیرون کردن آن\u200cها", "See active sessions and sign them out"),
        icon = TgIcons.laptopWindows,
        iconBg = Tiles.gray,
        trailing = { RowChevron() },
        onClick = remember(ctx, vm) { { openUrl(ctx, SiteLinks.security, vm) } },
    )
}
