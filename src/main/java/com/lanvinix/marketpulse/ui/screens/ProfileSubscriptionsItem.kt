/*
 * Binds a view model and an accent colour for a list item that draws SubscriptionsEntry with them,
 * ignoring the scope and index arguments.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.AppViewModel

private class ProfileSubscriptionsItem(
    private val vm: AppViewModel,
    private val accent: Color,
) {
@Composable operator fun invoke(_scope: LazyItemScope, _it: Int) = SubscriptionsEntry(vm, accent)
}
