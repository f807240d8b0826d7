package com.lanvinix.marketpulse.ui.screens

/**
 * Phases of a press-and-hold gesture.
 */
internal enum class Hold { Claimed, End }
