package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal object DataRowTrailing {
  /**
   * Same as NotifyRowTrailing: a chevron alone in the row's content.
   */
  @Composable
  fun RowScope.invoke() {
    RowChevron()
  }
}
