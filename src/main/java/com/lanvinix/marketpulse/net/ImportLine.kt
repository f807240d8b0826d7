/*
 * Immutable import-row record whose tradable and rial value may be null.
 */
package com.lanvinix.marketpulse.net

data class ImportLine(
    val key: String,
    val fileSymbol: String,
    val company: String,
    val quantity: Double,
    val tradable: Double?,
    val valueRial: Double?,
    val sources: Int,
    val lines: List<Int>,
)
