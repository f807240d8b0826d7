/*
 * Shows the account type as a single InfoRow, with roleOf(vm) as its first argument and the label
 * from tr second.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.settings.InfoRow
import com.lanvinix.marketpulse.v6.tr

internal class EditProfileAccountTypeRow(
    private val vm: AppViewModel,
) {
    /**
     * Being an extension on ColumnScope, this can only be called inside a Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        InfoRow(
            roleOf(vm),
            tr("نوع حساب", "Account type"),
        )
    }
}
