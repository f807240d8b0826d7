/*
 * Bundles an icon, label and click callback for one clickable entry; danger defaults to false.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.ui.graphics.vector.ImageVector

internal class MenuItem(
    val icon: ImageVector,
    val label: String,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
