package com.lanvinix.marketpulse.v6

import androidx.compose.ui.graphics.vector.ImageVector

/** One slot in the bottom bar: a tab key, its label, and its icon pair. */
internal class BarItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val iconOn: ImageVector,
)
