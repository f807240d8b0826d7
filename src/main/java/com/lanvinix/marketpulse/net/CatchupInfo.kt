/*
 * Bundles a popup with its `since`/`upTo` strings and counts.
 */
package com.lanvinix.marketpulse.net

data class CatchupInfo(val popup: PopupDto, val since: String, val upTo: String, val counts: CatchupCounts)
