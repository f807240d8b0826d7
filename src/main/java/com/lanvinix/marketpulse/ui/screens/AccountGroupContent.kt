/*
 * Builds the two rows of the account settings group. The role row shows a description only when
 * vm.isPublisher is true, and its trailing slot holds PlanLabel. The second row calls vm.logout()
 * on click.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

@Composable
internal fun ColumnScope.AccountGroupContent(vm: AppViewModel) {
    SettingRow(
        title = "نقش من",
        desc = if (vm.isPublisher) "تحلیلگر — امکان انتشار سیگنال" else null,
        extra = { PlanLabel(vm) },
    )
    SettingRow(
        title = "خروج از حساب",
        onClick = remember(vm) { { vm.logout() } },
        extra = { T("‹", vz(14.0, FontWeight.Medium, color = Pal.muted3)) },
    )
}
