/*
 * Emits a content-free lazy-list item whose size comes only from navigation bar insets, so
 * trailing rows clear the system bar.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.NavigationBarSpacer() {
    Spacer(Modifier.navigationBarsPadding())
}
