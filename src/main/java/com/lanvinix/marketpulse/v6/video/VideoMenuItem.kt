package com.lanvinix.marketpulse.v6.video

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row in a player menu: an [icon], a [label], and — depending on the menu —
 * either a current [value], a [checked] toggle, or a [sub]title. The whole row is tappable.
 */
class VideoMenuItem(
    val icon: ImageVector,
    val label: String,
    val value: String? = null,
    val checked: Boolean? = null,
    val sub: String? = null,
    /** True when selecting this row should NOT close the menu. */
    val keepOpen: Boolean = false,
    val onClick: () -> Unit,
)
