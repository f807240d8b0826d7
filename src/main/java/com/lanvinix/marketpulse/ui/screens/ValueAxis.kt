package com.lanvinix.marketpulse.ui.screens

/**
 * Nice vertical-axis value range for a chart. Built by [valueAxis].
 */
class ValueAxis(
    val min: Double,
    val max: Double,
    val step: Double,
    val ticks: List<Double>,
    val decimals: Int,
    val showRef: Boolean,
)
