package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.util.Jalali

/** Upper bound for an imported price: 100,000,000 Rial. */
const val IMPORT_MAX_PRICE_RIAL = 100_000_000.0

/** Key for symbol matching, normalized by DaraXlsx. */
fun symKey(s: String) = DaraXlsx.normKey(s)

/**
 * Key for company matching: strip trailing "(…)" suffixes, then apply the
 * same normalization as symbols.
 */
internal fun companyKey(s: String): String {
    var t = s.trim()
    while (t.endsWith(")")) {
        val open = t.lastIndexOf('(')
        // Stops when there is no "(" or it starts the name, so "(A)" stays whole, while "Foo (A)
        // (B)" becomes "Foo".
        if (open <= 0) break
        t = t.substring(0, open).trim()
    }
    return symKey(t)
}

/**
 * Merge file rows by symbol key: one line per key, in first-occurrence order.
 * Quantities sum; tradable sums only when every chunk has one (else null);
 * the value is the sum of the chunks' values, null when no chunk has one.
 * The symbol is the first chunk's, the company the first non-blank one.
 */
fun mergeDaraRows(rows: List<DaraRow>): List<ImportLine> =
    rows.groupBy { symKey(it.symbol) }.map { (key, chunks) ->
        ImportLine(
            key,
            chunks.first().symbol,
            chunks.firstNotNullOfOrNull { it.company.ifBlank { null } } ?: "",
            chunks.sumOf { it.quantity },
            chunks.map { it.tradable }.takeIf { it.all { t -> t != null } }?.sumOf { it!! },
            chunks.mapNotNull { it.valueRial }.takeIf { it.isNotEmpty() }?.sum(),
            chunks.size,
            chunks.map { it.line }
        )
    }

/**
 * Default per-position decision: a resolved symbol with no open quantity
 * defaults to Add, everything else to Skip.
 */
fun defaultChoice(resolved: BoardSymbol?, existingOpenQty: Double): ImportChoice =
    if (resolved != null && existingOpenQty <= 0.0) ImportChoice.Add else ImportChoice.Skip

/** Parsed price: finite, positive and at most [IMPORT_MAX_PRICE_RIAL], else null. */
fun importPriceOf(text: String): Double? {
    val v = text.trim().toDoubleOrNull() ?: return null
    // NaN and infinities fail isFinite; zero and negatives are rejected; exactly 100,000,000 is
    // accepted.
    if (!v.isFinite() || v <= 0 || v > IMPORT_MAX_PRICE_RIAL) return null
    return v
}

/**
 * Resolve an entered Jalali date: all blank → Empty; unparsable, nonexistent,
 * before 1990 or in the future → Invalid; today → now; otherwise the day's stamp.
 */
fun importDateOf(y: String, m: String, d: String, nowMs: Long = System.currentTimeMillis()): ImportDate {
    if (y.isBlank() && m.isBlank() && d.isBlank()) return ImportDate.Empty
    val year = y.trim().toIntOrNull() ?: return ImportDate.Invalid
    val month = m.trim().toIntOrNull() ?: return ImportDate.Invalid
    val day = d.trim().toIntOrNull() ?: return ImportDate.Invalid
    val epoch = Jalali.jalaliToEpochMs(year, month, day) ?: return ImportDate.Invalid
    // 631152000000 ms = 1990-01-01T00:00Z
    if (epoch < 631152000000L) return ImportDate.Invalid
    val today = Jalali.jalaliAt(nowMs)
    return when {
        // Today maps to nowMs rather than the day's own stamp, so a same-day entry carries the
        // current time.
        year == today.first && month == today.second && day == today.third -> ImportDate.At(nowMs)
        epoch > nowMs -> ImportDate.Invalid
        else -> ImportDate.At(epoch)
    }
}
