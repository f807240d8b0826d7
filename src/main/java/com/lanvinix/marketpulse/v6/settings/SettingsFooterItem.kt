/*
 * A lazy list item whose only content is the Footer composable.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object SettingsFooterItem {
  @Composable
  fun LazyItemScope.invoke() {
    Footer()
  }
}
