/*
 * Bundles an icon, its description, an optional label, an active flag and a click callback.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.ui.graphics.vector.ImageVector

class ChromeAction(
  val icon: ImageVector,
  val description: String,
  val label: String? = null,
  val active: Boolean = false,
  val onClick: () -> Unit,
)
