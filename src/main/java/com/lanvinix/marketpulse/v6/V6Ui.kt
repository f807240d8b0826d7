/*
 * Holds process-wide shell state in a singleton. The four snapshot-state fields recompose their
 * readers when changed, but pendingRoute and wantSettings are plain fields and trigger no
 * recomposition.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * UI-shell state.
 */
object V6Ui {
    var tab: String by mutableStateOf("chats")
    var portSeg: String by mutableStateOf("basket")
    var folder: String by mutableStateOf("all")
    var chatsTopTick: Int by mutableStateOf(0)

    /** Pending route. */
    var pendingRoute: Route? = null
    var wantSettings: Boolean = false
}
