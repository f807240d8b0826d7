/*
 * Row content drawing only the shared RowChevron, with no value before it.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

internal object SubscriptionsRowTrailing {
  @Composable
  fun RowScope.invoke() {
    RowChevron()
  }
}
