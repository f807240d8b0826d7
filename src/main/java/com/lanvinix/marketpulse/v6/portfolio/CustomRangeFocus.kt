package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, ignoring any failure. */
private fun requestFocusQuietly(requester: FocusRequester) {
    // Any failure is swallowed, leaving focus where it was.
    try { requester.requestFocus() } catch (_: Throwable) {}
}
