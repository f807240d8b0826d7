/*
 * Holds a risk basket's editable settings, with the capital kept as raw, unparsed text.
 */
package com.lanvinix.marketpulse.ui

data class BasketDraft(
    val basket: RiskBasket,
    val label: String,
    val description: String,
    val smsOn: Boolean,
    val capitalText: String,
)
