package com.lanvinix.marketpulse.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.BoardSymbol
import com.lanvinix.marketpulse.net.ImportChoice
import com.lanvinix.marketpulse.net.ImportDate
import com.lanvinix.marketpulse.net.ImportLine
import com.lanvinix.marketpulse.net.importDateOf
import com.lanvinix.marketpulse.net.importPriceOf

/**
 * One document line's editable per-row state: the symbol answer, the price and
 * date fields and the row's save status.
 */
class ImportRow(val line: ImportLine) {
    /**
     * Starts as the symbol read from the file; the user may edit it.
     */
    var symbolText: String by mutableStateOf(line.fileSymbol)
    var fixing: Boolean by mutableStateOf(false)
    var resolved: BoardSymbol? by mutableStateOf(null)
    var choice: ImportChoice? by mutableStateOf(null)
    var priceText: String by mutableStateOf("")
    var dateOpen: Boolean by mutableStateOf(false)
    /**
     * Year, month and day are separate text fields, combined by [date].
     */
    var dY: String by mutableStateOf("")
    var dM: String by mutableStateOf("")
    var dD: String by mutableStateOf("")

    /** Per-row save outcome; starts as [ImportRowStatus.Idle]. */
    var status: ImportRowStatus by mutableStateOf(ImportRowStatus.Idle)

    /** Derived from [priceText]. */
    val price: Double? get() = importPriceOf(priceText)
    /**
     * Recomputed from the three fields on every read; nothing is cached.
     */
    val date: ImportDate get() = importDateOf(dY, dM, dD)
    /**
     * True only after a successful save; Saving and Failed count as not done.
     */
    val done: Boolean get() = status is ImportRowStatus.Done
}
