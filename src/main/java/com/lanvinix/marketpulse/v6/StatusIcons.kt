package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Status-bar icon requests from the screens, ordered oldest to newest. The newest MODAL
 * overlay request wins; without one, the newest request wins.
 */
object StatusIcons {

    class Request(val darkBackground: Boolean, val overlay: Boolean)

    /**
     * Snapshot state, so composables that read it recompose when requests are added or removed.
     * Append new requests at the end.
     */
    val requests: SnapshotStateList<Request> = mutableStateListOf()

    /** Whether the effective request has a dark background; null when nothing is requested. */
    fun darkBackground(): Boolean? =
        (requests.lastOrNull { it.overlay } ?: requests.lastOrNull())?.darkBackground
}
