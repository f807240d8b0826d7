package com.lanvinix.marketpulse.net

/**
 * A parsed import file: its sheet, header line, the rows read, the skipped
 * lines with their reasons, and the file's total ([fileTotalRial], null when
 * absent) next to the sum of the parsed rows ([parsedSumRial]).
 */
data class DaraFile(
    val sheetName: String,
    val headerLine: Int,
    val rows: List<DaraRow>,
    val skipped: List<Pair<Int, DaraSkip>>,
    val fileTotalRial: Double?,
    val parsedSumRial: Double?,
    val privateColumnSkipped: Boolean
)
