package com.lanvinix.marketpulse.v6.video

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A labeled, tappable action with an icon. [active] marks an action that is
 * currently switched on.
 */
class WatchAction(
    val icon: ImageVector,
    val label: String,
    val active: Boolean = false,
    val onClick: () -> Unit,
)
