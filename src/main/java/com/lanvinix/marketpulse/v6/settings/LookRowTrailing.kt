package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal object LookRowTrailing {
  /**
   * Shows only the chevron, unlike LangRowTrailing, which puts value text first.
   */
  @Composable
  fun RowScope.invoke() {
    RowChevron()
  }
}
