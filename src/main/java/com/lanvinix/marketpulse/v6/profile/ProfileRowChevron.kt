/*
 * Reuses the shared RowChevron under a profile row name, requiring a RowScope receiver.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

@Composable
internal fun RowScope.ProfileRowChevron() = RowChevron()
