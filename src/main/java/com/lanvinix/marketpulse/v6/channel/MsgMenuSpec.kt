/*
 * A menu request made of the bubble bounds, an optional touch point, a corner radius and the
 * entries.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class MsgMenuSpec(
    val bubble: Rect,
    val touch: Offset?,
    val radiusPx: Float,
    val items: List<MsgMenuItem>,
)
