package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.settings.KitRow
import com.lanvinix.marketpulse.v6.settings.Tiles
import com.lanvinix.marketpulse.v6.tr

/**
 * Static status row for callers inside a Column; no click handler is passed.
 */
@Composable
internal fun ColumnScope.VipAccessRow() = KitRow(
    title = tr("دسترسی VIP شما فعال است", "Your VIP access is active"),
    icon = TgIcons.verifiedFill,
    bg = Tiles.security,
)
