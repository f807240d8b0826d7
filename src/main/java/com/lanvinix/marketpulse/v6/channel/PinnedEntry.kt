/*
 * Pairs a key with its text; equality compares both fields.
 */
package com.lanvinix.marketpulse.v6.channel

data class PinnedEntry(val key: String, val text: String)
