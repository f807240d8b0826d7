package com.lanvinix.marketpulse.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Bubble fill color, which side the tail is on, and corner radius.
data class BubbleStyle(val color: Color, val tailLeft: Boolean, val radius: Dp = 17.dp)
