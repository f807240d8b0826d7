package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/** Snapshot of the amount field, the conversion mode and the rate inputs. */
private data class Snap(val amount: String, val mode: Int, val rate1: String, val customRate: String)

/** Splits "USDT=45 IRR" -> Pair("USDT=", "45 IRR"); falls back to (fallback, whole). */
private fun splitPair(pair: String, fallback: String): Pair<String, String> {
    /**
     * Only the first '=' splits the string. Any later '=' stays in the second half.
     */
    val eq = pair.indexOf('=')
    /**
     * The '=' stays at the end of the first half. Without an '=', the whole string becomes the
     * second half.
     */
    return if (eq >= 0) pair.substring(0, eq + 1) to pair.substring(eq + 1) else fallback to pair
}

/** Display token for the other currency half ("USD" for "USDT", "BNB" for "BNB/ETH"). */
private fun otherTokenLabel(other: String): String = when (other) {
    "BNB/ETH" -> "BNB"
    "USDT" -> "USD"
    else -> other
}

/** Token symbol of a currency label: drops a leading '=', trims and upper-cases it. */
private fun tokenOf(tokenLabel: String): String = tokenLabel.removePrefix("=").trim().uppercase()

/** Upper-cased amount text with leading zeros, dots and spaces trimmed off. */
private fun amountCurrency(amountStr: String): String =
    amountStr.trim().trimStart('0', '.', ' ').trim().uppercase()

/**
 * Formats a number for display: the number of decimals depends on its magnitude,
 * and values from 10,000 up get comma grouping unless [monospace] is set.
 * Returns "—" for null, NaN or infinite values.
 */
private fun fmt(v: Double?, monospace: Boolean = false): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "—"
    val abs = abs(v)
    val pattern = when {
        // Zero is handled on its own so that it always prints as "0", whatever the magnitude rules
        // below would choose.
        abs == 0.0 -> "0"
        // Very small values show up to five optional decimals, so 0.00003 prints as "0.00003".
        abs < 0.0001 -> "0.#####"
        abs < 1 -> "0.## "
        // Two fixed decimals apply here, so 1.5 prints as "1.50".
        abs < 100 -> "0.00"
        abs < 10000 -> "0.0"
        else -> "0"
    }
    // Locale.US + US symbols: stable comma thousands (fa-IR would emit Arabic/Persian separators).
    val nf = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).apply {
        // HALF_UP rounds exact halves away from zero. With the "0" pattern, 12345.5 prints as
        // "12346", not the banker's "12346"/"12344" choice.
        roundingMode = RoundingMode.HALF_UP
        // Grouping is only turned on for values of 10,000 and up, so 12345.5 prints as "12,346".
        // With monospace set it prints as "12346".
        if (!monospace && abs >= 10000) isGroupingUsed = true
    }
    return nf.format(v)
}

/** Normalizes a typed amount: removes commas, trims spaces and allows only one decimal point. */
private fun cleanAmount(s: String): String {
    val t = s.replace(",", "").trim()
    val first = t.indexOf('.')
    // Only the first '.' is kept and the digits after it are joined up. For example "1,2.3.4"
    // gives "12.34".
    return if (first < 0) t else t.substring(0, first + 1) + t.substring(first + 1).replace(".", "")
}

/**
 * Rounded input field. With [numeric] set it uses the number keyboard and a
 * left-to-right text style, and typed text goes through [normalizeNumeric].
 * Fields up to 48dp high are single-line. [onDone] handles the Done and Next
 * IME actions.
 */
@Composable
fun InputBox(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    numeric: Boolean,
    color: Color,
    size: Int = 48,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null
) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = size.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.input)
            .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
            .padding(12.dp, 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Numeric fields use a left-to-right style.
        val style = if (numeric) ltr(vz(13.0, FontWeight.Bold))
                    else vz(12.5, FontWeight.Bold)
        // Fields taller than 48dp allow multiple lines. CostBox uses 44, so it stays single-line.
        BasicTextField(
            value = value,
            onValueChange = { raw ->
                onChange(if (numeric) normalizeNumeric(raw) else raw)
            },
            enabled = enabled,
            textStyle = style,
            singleLine = size <= 48,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
                imeAction = imeAction
            ),
            keyboardActions = if (onDone == null) KeyboardActions.Default
                              else KeyboardActions(onDone = { onDone() }, onNext = { onDone() }),
            modifier = modifier.fillMaxWidth(),
            cursorBrush = SolidColor(color)
        )
    }
}

/**
 * Maps Persian and Arabic-Indic digits to ASCII and keeps only digits (at most
 * 18 characters) and one '.', prefixing a leading '.' with "0".
 */
private fun normalizeNumeric(raw: String): String = buildString {
    for (ch in raw) {
        val mapped = when (ch) {
            in '۰'..'۹' -> ch - 1728      // U+06F0.. (Persian) -> 0..9
            in '٠'..'٩' -> ch - 1584      // U+0660.. (Arabic)  -> 0..9
            '\u066B', '.' -> '.'          // Arabic decimal separator or '.'
            else -> ch
        }
        // The 18-character cap counts everything already appended, including the '.' and any
        // inserted '0'. Digits past the cap are dropped without notice.
        if (mapped.isDigit() && length < 18) append(mapped)
        else if (mapped == '.' && !any { it == '.' }) {
            // A leading '.' becomes "0.", so ".5" gives "0.5". Any later '.' is ignored because
            // one is already present.
            if (isEmpty()) append('0')
            append('.')
        }
    }
}

/** Avg-cost override: optional, decimal. Same digit normalization as InputBox. */
@Composable
private fun CostBox(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) =
    InputBox(value, onChange, enabled = true, numeric = true, color = Pal.text, size = 44, modifier = modifier)

/**
 * Parses a user amount robustly for par storage: tolerates commas/spaces, Persian
 * digits, surrounding currency labels and free text ("45 IRR", "۱۲۳", "$12") by
 * extracting the first numeric run. Returns null if no positive number is found.
 */
private fun parseAmount(s: String): Double? {
    val x = s.trim().trimStart('0', '.', ' ').trim()
    if (x.isEmpty()) return null
    // Normalize Persian(۰-۹)/Arabic(٠-٩) digits and dot variants to ASCII and
    // drop whitespace.
    val ascii = x.map {
        when (it) {
            in '۰'..'۹' -> it - 0x6F0 + '0'.code
            in '٠'..'٩' -> it - 0x660 + '0'.code
            '٫', '،', '．' -> '.'
            else -> it
        }
    }.joinToString("")
        .replace('\u00A0', ' ')
        .replace(Regex("""\s+"""), "")
        // Remove thousands commas only: "1,200.5" becomes 1200.5, not 1.
        .replace(Regex("""(?<=\d),(?=\d{3}(?:\D|$))"""), "")
    // This flag is declared outside the builder so the loop can keep track of the decimal point
    // across characters.
    var seenDecimalPoint = false
    val run = buildString {
        for (c in ascii) when {
            c.isDigit() -> append(c)
            c == '.' && !seenDecimalPoint -> {
                seenDecimalPoint = true
                append(c)
            }
            // Characters before the first digit or dot are skipped, so "$12" gives 12. After the
            // amount starts, any other character ends it, and so does a second '.'. For example
            // "1.2.3" gives "1.2".
            isNotEmpty() -> return@buildString  // stop at the next token once the amount begins
        }
    }
    // A lone "." does not parse and gives null. "5." parses as 5.0. Zero is not positive, so it
    // also returns null.
    return run.toDoubleOrNull()?.takeIf { it > 0 }
}

/** Formats a par value as a plain decimal string without trailing zeros. */
private fun formatPar(dbl: Double): String =
    BigDecimal(dbl).stripTrailingZeros().toPlainString()


/**
 * The preview uses fixed sample values so the editor body can be rendered without a view model.
 */
@Preview(showBackground = true, backgroundColor = 0x03070D)
@Composable
private fun PreviewHoldingEditorBody() {
    MaterialTheme {
        Scaffold(containerColor = Pal.appBg) { padding ->
            HoldingEditorBody(
                editing = null, assetName = "Bitcoin", assetSymbol = "BTCUSDT",
                amountText = "0.0021", lastEditedField = 0, parErrorText = "",
                avgPrice = "", currency = "USD (dollar)", currencyError = "", currencyTouched = false,
                showSuggestions = false, allCurrencies = listOf("USD (dollar)", "IRR (rial)",
                    "EUR (euro)", "GBP (pound)"),
                purchaseDate = "2026-07-14",
                actualWhole = 0.0,
                whole = 123.456789,
                betweenSnap = null, rate1 = "", customRate = "",
                legendLines = emptyList(), parError = false, canSave = true,
                dateError = false, dateHasValidationError = false, dateOnlyMode = false,
                datePlaceholder = "1441/6/3",
                loading = false, saving = false, error = "", padding = padding,
                onAmountVm = {}, onAvgChange = {}, onCurrencyChange = {}, onDateChange = {},
                onToggleWhole = {}, onSetMode = {}, onRate1Change = {}, onCustomChange = {},
                onAutoAvg = {}, onSave = {}, onDelete = null
            )
        }
    }
}
