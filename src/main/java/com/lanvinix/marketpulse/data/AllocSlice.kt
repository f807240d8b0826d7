/*
 * One named allocation share with an integer percent and display colour.
 */
package com.lanvinix.marketpulse.data

import androidx.compose.ui.graphics.Color

data class AllocSlice(val name: String, val percent: Int, val color: Color)
