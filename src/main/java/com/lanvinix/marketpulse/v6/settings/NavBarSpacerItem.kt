/*
 * A lazy list item whose Spacer is padded by the navigation bar insets, so content at the end of
 * the list can scroll clear of the system navigation bar.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object NavBarSpacerItem {
  @Composable
  fun LazyItemScope.invoke() {
    Spacer(modifier = Modifier.navigationBarsPadding())
  }
}
