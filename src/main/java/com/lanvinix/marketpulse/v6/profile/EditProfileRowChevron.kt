/*
 * Exposes the shared RowChevron under another name, callable only from a RowScope receiver.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron

@Composable
internal fun RowScope.EditProfileRowChevron() = RowChevron()
