/*
 * Holds a view model for a list item that draws Slot with the fixed string profile.beforeSettings,
 * ignoring the scope and index arguments.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

private class ProfileSlotItem(private val vm: AppViewModel) {
@Composable operator fun invoke(_scope: LazyItemScope, _it: Int) = Slot(vm, "profile.beforeSettings")
}
