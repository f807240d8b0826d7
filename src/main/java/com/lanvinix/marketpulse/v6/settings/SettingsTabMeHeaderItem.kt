/*
 * Wraps MeHeader as one lazy-list item, passing the view model and the avatar pick and remove
 * callbacks through unchanged.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
fun LazyItemScope.SettingsTabMeHeaderItem(
    vm: AppViewModel,
    pickAvatar: () -> Unit,
    askRemove: () -> Unit
) {
    MeHeader(
        vm,
        pickAvatar,
        askRemove
    )
}
