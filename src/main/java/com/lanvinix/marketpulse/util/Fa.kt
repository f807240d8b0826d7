/*
 * Formats numbers for display as comma-grouped integers, signed percentages, minute:second times
 * and byte sizes. grp and money share one rounding and grouping loop. The signed helpers prepend
 * their own sign, with U+2212 MINUS SIGN for negatives, and decimals use Locale.US so the
 * separator is a dot.
 */
package com.lanvinix.marketpulse.util

import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.latinDigits
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToLong

object Fa {

    fun d(value: Any?): String = value?.toString()?.let { latinDigits(it) } ?: ""

    /**
     * The value is rounded first, then a comma goes in wherever the digits still to write are a
     * multiple of three: -1234567.6 becomes body "1234568", giving "-1,234,568".
     */
    fun grp(n: Double): String {
        val i = n.roundToLong()
        val neg = i < 0
        val body = kotlin.math.abs(i).toString()
        val result = StringBuilder()
        body.forEachIndexed { idx, ch ->
            if (idx > 0 && (body.length - idx) % 3 == 0) result.append(',')
            result.append(ch)
        }
        return (if (neg) "-" else "") + result
    }

    fun grp(n: Int): String = grp(n.toDouble())

    fun pc(x: Double): String {
        val sign = if (x >= 0) "+" else "\u2212"
        return sign + String.format(Locale.US, "%.1f", abs(x)) + "%"
    }

    fun mmss(seconds: Double): String {
        // Negative input clamps to zero; 125.7 gives s = 5 and m = 2, so "2:05".
        val total = if (seconds < 0) 0.0 else seconds
        val s = (total % 60).toInt()
        val m = (total / 60).toInt()
        return "$m:${if (s < 10) "0$s" else "$s"}"
    }

    fun pct(x: Number): String = "${x.toInt()}%"

    /**
     * Subtracting 1e-6 before ceil stops a tiny floating excess from rounding up, so 100.0000001
     * stays 100 while 250.3 becomes 251.
     */
    fun breakeven(rial: Double): String = grp(ceil(rial - 1e-6))

    fun pctInText(digits: String): String {
        // U+2066 and U+2069 are the Unicode left-to-right isolate and pop marks, which keep the
        // digits and % in order inside right-to-left text.
        val ltr = "\u2066"
        val pop = "\u2069"
        return ltr + d(digits) + "%" + pop
    }

    fun dec1(x: Double): String = String.format(Locale.US, "%.1f", abs(x))

    fun bytes(n: Long): String {
        if (n <= 0) return "0 ${L.t("بایت", "B")}"
        if (n < 1024) return "$n ${L.t("بایت", "B")}"
        // 1536 bytes rounds 1.5 up to 2 KB. From one mebibyte, values under 100 keep one decimal
        // and drop a trailing .0, so 2 MiB shows "2".
        if (n < 1024L * 1024) {
            val kb = Math.round(n / 1024.0)
            return "$kb ${L.t("کیلوبایت", "KB")}"
        }
        val mb = n / (1024.0 * 1024.0)
        if (mb >= 100) return "${Math.round(mb)} ${L.t("مگابایت", "MB")}"
        return String.format(Locale.US, "%.1f", mb).removeSuffix(".0") + " " +
            L.t("مگابایت", "MB")
    }

    fun money(n: Double): String {
        val i = n.roundToLong()
        val neg = i < 0
        val body = kotlin.math.abs(i).toString()
        val r = StringBuilder()
        body.forEachIndexed { idx, ch ->
            if (idx > 0 && (body.length - idx) % 3 == 0) r.append(',')
            r.append(ch)
        }
        return (if (neg) "-" else "") + r
    }

    fun signedMoney(n: Double): String {
        val sign = if (n > 0) "+" else if (n < 0) "\u2212" else ""
        return sign + money(kotlin.math.abs(n))
    }

    fun pcSite(fraction: Double): String {
        // The fraction is scaled by 100, so -0.125 gives "−12.5%" and 0.05 gives "+5%"; zero gets
        // no sign.
        if (fraction.isNaN() || fraction.isInfinite()) return "0%"
        val sign = if (fraction > 0) "+" else if (fraction < 0) "\u2212" else ""
        val p = String.format(Locale.US, "%.1f", kotlin.math.abs(fraction) * 100)
        val trimmed = if (p.endsWith(".0")) p.dropLast(2) else p
        return "$sign$trimmed%"
    }
}
