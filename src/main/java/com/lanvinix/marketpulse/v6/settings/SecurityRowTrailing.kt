/*
 * RowScope content whose only element is the shared RowChevron.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal object SecurityRowTrailing {
  @Composable
  fun RowScope.invoke() {
    RowChevron()
  }
}
