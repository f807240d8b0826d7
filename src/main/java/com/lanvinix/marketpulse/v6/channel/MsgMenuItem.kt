/*
 * One message menu entry with a label, an icon, optional danger and slash flags, and a click
 * callback.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.ui.graphics.vector.ImageVector

data class MsgMenuItem(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val slash: Boolean = false,
    val action: () -> Unit,
)
