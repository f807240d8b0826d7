package com.lanvinix.marketpulse.v6.docs

/**
 * The document load pipeline as one explicit state.
 */
internal sealed class DocLoad {
    /** Loading in progress. */
    data object Busy : DocLoad()
    /** Loaded; [pages] is the page count. */
    data class Ready(val pages: Int) : DocLoad()
    /** Load failed with [message]; [retry] tells whether a retry is offered. */
    data class Failed(val message: String, val retry: Boolean) : DocLoad()
}
