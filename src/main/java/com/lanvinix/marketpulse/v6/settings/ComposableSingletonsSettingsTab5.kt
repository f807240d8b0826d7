package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal object ComposableSingletonsSettingsTab5 {
  /**
   * Shows only the chevron, unlike Tab6, which puts value text first.
   */
  @Composable
  fun RowScope.invoke() {
    RowChevron()
  }
}
