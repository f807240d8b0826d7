/*
 * Wraps SupportGroupContent in a SettingGroup, so the support rows render as one group within a
 * lazy list item.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic

@Composable
internal fun LazyItemScope.SupportGroupItem(vm: AppViewModel) {
    SettingGroup(ic = Ic.inbox, title = "پشتیبانی") {
        SupportGroupContent(vm)
    }
}
