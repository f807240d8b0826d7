/*
 * Tracks the layout coordinates of a message's bubble and row so its bounds in the window can be
 * found.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

class MsgTarget {
    internal var bubble: LayoutCoordinates? = null
    internal var row: LayoutCoordinates? = null
    /**
     * Uses the bubble if it is attached, otherwise the row if that is attached, otherwise returns
     * null.
     */
    fun bubbleRect(): Rect? =
        (bubble?.takeIf { it.isAttached } ?: row?.takeIf { it.isAttached })?.boundsInWindow()
}
