package com.lanvinix.marketpulse.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed clearance sizes reserved for floating UI. */
object Chrome {
    /**
     * Shared constants, so every caller reserves the same clearance.
     */
    val navClear = 130.dp
    val floatClear = 96.dp
}
