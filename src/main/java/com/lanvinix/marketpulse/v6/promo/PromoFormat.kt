package com.lanvinix.marketpulse.v6.promo

import java.util.Locale

/** Locale-neutral helpers: LTR isolation and Latin-digit number formatting. */
object PromoFormat {

    /**
     * Isolating the text keeps numbers and signs in left-to-right order inside right-to-left text.
     */
    fun ltr(s: String): String = "\u2066$s\u2069"   // LRI … PDI

    /** Every `{key}` must hold a non-blank value or the whole line yields null.
     *  The template is trimmed first; a blank template also yields null. */
    fun fill(template: String?, vars: Map<String, String>): String? {
        val t = template?.trim().orEmpty()
        if (t.isEmpty()) return null
        var missing = false
        val out = PLACEHOLDER.replace(t) { m ->
            vars[m.groupValues[1]]?.takeIf { it.isNotBlank() } ?: run { missing = true; "" }
        }
        return if (missing) null else out
    }

    /** Sign + 1 decimal (≥1000 → grouped, no decimals), US locale. Latin digits. */
    fun pct(x: Double): String {
        // Zero gets no sign. For example, 12.345 gives "+12.3%" and -1234.5 gives "-1,235%".
        val a = kotlin.math.abs(x)
        val body = if (a >= 1000) "%,.0f".format(Locale.US, a) else "%.1f".format(Locale.US, a)
        val sign = if (body.trim('0', '.', ',').isEmpty()) "" else if (x > 0) "+" else if (x < 0) "-" else ""
        return "$sign$body%"
    }

    fun pctInText(x: Double): String = ltr(pct(x))
    fun grp(n: Long): String = "%,d".format(Locale.US, n)

    /** Ceiling of price / days; null unless both are positive. */
    fun perDay(price: Long, days: Int): Long? =
        if (days > 0 && price > 0) (price + days - 1) / days else null

    /**
     * Only letters count as a key, so something like "{a1}" stays as literal text.
     */
    private val PLACEHOLDER = Regex("\\{([A-Za-z]+)\\}")
}
