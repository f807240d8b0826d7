/*
 * App-wide Compose state for the open message menu and sheet, so readers recompose when either
 * changes.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object MsgUi {
    var menu: MsgMenuSpec? by mutableStateOf(null)
        private set
    var sheet: MsgSheet? by mutableStateOf(null)

    fun openMenu(spec: MsgMenuSpec) {
        // An empty item list is ignored and leaves any current menu showing.
        if (spec.items.isNotEmpty()) menu = spec
    }

    fun closeMenu() {
        menu = null
    }
}
