package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Basket display state shared across screens in a session.
 *
 * Per-basket ids live in a [SnapshotStateMap] so any composable reading [isOpen] observes writes
 * from anywhere.
 */
object BasketView {
    var details by mutableStateOf(false)
    val rows = mutableStateMapOf<String, Boolean>()

    /**
     * A per-basket override wins. Without one, the basket follows the global details flag.
     */
    fun isOpen(id: String): Boolean = rows[id] ?: details

    fun toggle(id: String) {
        // This flips what is shown now, so the first toggle stores the opposite of the global
        // state.
        rows[id] = !isOpen(id)
    }

    /** Global expand/collapse; clears every per-basket override. */
    fun toggleAll() {
        details = !details
        rows.clear()
    }
}
