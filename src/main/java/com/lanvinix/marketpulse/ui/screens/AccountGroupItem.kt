/*
 * Wraps AccountGroupContent in a SettingGroup, so the account rows render together as one group
 * inside a lazy list item.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic

@Composable
internal fun LazyItemScope.AccountGroupItem(vm: AppViewModel) {
    SettingGroup(ic = Ic.profile, title = "حساب من") {
        AccountGroupContent(vm)
    }
}
