package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

/** Opens the previous (version 5) settings layout. */
internal class AboutLegacyRow(private val nav: NavState) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The "legacy" key in Route.Settings picks the screen pushed onto nav. The chevron is
        // passed explicitly as this row's trailing content.
        SettingRow(
            tr("تنظیمات نسخه 5", "Version 5 settings"),
            tr("همه تنظیمات به شکل قبلی", "Every setting in the previous layout"),
            TgIcons.history, Tiles.legacy,
            trailing = { RowChevron() },
            onClick = { nav.push(Route.Settings("legacy")) },
        )
    }
}
