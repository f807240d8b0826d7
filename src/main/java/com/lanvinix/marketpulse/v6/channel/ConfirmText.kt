package com.lanvinix.marketpulse.v6.channel

/**
 * Data class, so prompts with equal strings compare equal.
 */
data class ConfirmText(val title: String, val text: String, val confirmLabel: String)
