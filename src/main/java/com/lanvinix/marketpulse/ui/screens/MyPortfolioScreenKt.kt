package com.lanvinix.marketpulse.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared layout dimensions and colour constants used by the portfolio cards.

private const val SUMMARY_KEY = "my-summary"
private val ADD_FAB_HEIGHT = 48.dp
private val ADD_FAB_BOTTOM = 92.dp
/**
 * ARGB hex: each background and border pair shares a hue, differing only in alpha.
 */
private val EvtGoldBg = Color(0x1FE6B450)
private val EvtGoldBorder = Color(0x5CE6B450)
private val EvtAmberBg = Color(0x24FF9F45)
private val EvtAmberBorder = Color(0x70FF9F45)
