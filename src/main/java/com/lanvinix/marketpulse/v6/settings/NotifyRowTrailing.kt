/*
 * Row content that shows only the shared RowChevron and no value text.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal object NotifyRowTrailing {
  @Composable
  fun RowScope.invoke() {
    RowChevron()
  }
}
