package com.lanvinix.marketpulse.ui

/**
 * Per-row save outcome of an import row.
 */
sealed interface ImportRowStatus {
    /**
     * Starting state of every row, before any save attempt.
     */
    data object Idle : ImportRowStatus
    /**
     * Neither done nor failed yet.
     */
    data object Saving : ImportRowStatus
    /** Saved; [id] identifies the saved entry. */
    data class Done(val id: String) : ImportRowStatus
    /** Save failed with [message]; [ambiguous] flags an ambiguous-symbol row. */
    data class Failed(val message: String, val ambiguous: Boolean) : ImportRowStatus
}
