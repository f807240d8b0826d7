package com.lanvinix.marketpulse.util

import java.util.Date

/**
 * The Persian (Solar Hijri) calendar in the app's fixed display zone, UTC+03:30 (no DST), as
 * [com.lanvinix.marketpulse.v6.DateFmt] uses it: conversions between epoch ms and Jalali
 * (year, month, day), server ISO-8601 times, and the date/time texts built on them. Digits are
 * Latin, as elsewhere in the app, except in [persianDigits].
 *
 * The conversion is the 33-year-cycle arithmetic with the table of break years (valid for Jalali
 * years -61 … 3177); day numbers are Julian day numbers.
 */
object Jalali {
    private const val DAY = 86_400_000L
    private const val ZONE_MS = 12_600_000L   // +03:30

    private val MONTHS = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )
    // Index 0 is Saturday, the first day of the Persian week.
    private val WEEK = arrayOf("شنبه", "یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه")

    private val BREAKS = intArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
        1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178,
    )

    private class Cal(val leap: Int, val gy: Int, val march: Int)

    // Leap state (0 = leap year), Gregorian year and March day of 1 Farvardin for [jy].
    private fun jalCal(jy: Int): Cal {
        val gy = jy + 621
        var leapJ = -14
        var jp = BREAKS[0]
        var jump = 0
        for (i in 1 until BREAKS.size) {
            val jm = BREAKS[i]
            jump = jm - jp
            if (jy < jm) break
            leapJ += jump / 33 * 8 + jump % 33 / 4
            jp = jm
        }
        var n = jy - jp
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1
        val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
        val march = 20 + leapJ - leapG
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33
        var leap = ((n + 1) % 33 - 1) % 4
        if (leap == -1) leap = 4
        return Cal(leap, gy, march)
    }

    private fun g2d(gy: Int, gm: Int, gd: Int): Long {
        val y = gy.toLong()
        val d = (y + (gm - 8) / 6 + 100100) * 1461 / 4 + (153 * ((gm + 9) % 12) + 2) / 5 + gd - 34840408
        return d - (y + 100100 + (gm - 8) / 6) / 100 * 3 / 4 + 752
    }

    private fun gregorianYearOf(jdn: Long): Int {
        var j = 4 * jdn + 139361631
        j += (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908
        val i = j % 1461 / 4 * 5 + 308
        val gm = (i / 153 % 12 + 1).toInt()
        return (j / 1461 - 100100 + (8 - gm) / 6).toInt()
    }

    private fun j2d(jy: Int, jm: Int, jd: Int): Long =
        jalCal(jy).let { g2d(it.gy, 3, it.march) } + (jm - 1) * 31 - jm / 7 * (jm - 7) + jd - 1

    private fun d2j(jdn: Long): Triple<Int, Int, Int> {
        val gy = gregorianYearOf(jdn)
        var jy = gy - 621
        val r = jalCal(jy)
        var k = (jdn - g2d(gy, 3, r.march)).toInt()
        if (k >= 0) {
            if (k <= 185) return Triple(jy, 1 + k / 31, k % 31 + 1)
            k -= 186
        } else {
            // Still in the last months of the previous Jalali year.
            jy -= 1
            k += 179
            if (r.leap == 1) k += 1
        }
        return Triple(jy, 7 + k / 30, k % 30 + 1)
    }

    private val EPOCH_JDN = g2d(1970, 1, 1)

    private fun monthLength(jy: Int, jm: Int): Int = when {
        jm <= 6 -> 31
        jm <= 11 -> 30
        jalCal(jy).leap == 0 -> 30
        else -> 29
    }

    /** The Jalali (year, month, day) of [ms] in the display zone. */
    fun jalaliAt(ms: Long): Triple<Int, Int, Int> = d2j(EPOCH_JDN + Math.floorDiv(ms + ZONE_MS, DAY))

    /** Today's Jalali (year, month, day). */
    fun todayJalali(): Triple<Int, Int, Int> = jalaliAt(System.currentTimeMillis())

    /** Display-zone midnight of a Jalali date; null when the date does not exist (month 1–12,
     *  the month's real length, Esfand 30 only in leap years). */
    fun jalaliToEpochMs(y: Int, m: Int, d: Int): Long? {
        if (y < BREAKS[0] || y >= BREAKS.last() || m !in 1..12 || d < 1 || d > monthLength(y, m)) return null
        return (j2d(y, m, d) - EPOCH_JDN) * DAY - ZONE_MS
    }

    private val ISO = Regex(
        """^\s*(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2})(?::(\d{2})(?:[.,](\d{1,9}))?)?)?\s*(Z|z|[+-]\d{2}(?::?\d{2})?)?\s*$""",
    )

    /** Epoch ms of an ISO-8601 time ("2024-03-20T10:15:00.000Z", an offset, or a bare date);
     *  no zone means UTC. Null when blank or not a valid time. */
    fun epochOfIso(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        val g = ISO.matchEntire(iso)?.groupValues ?: return null
        val y = g[1].toInt(); val mo = g[2].toInt(); val d = g[3].toInt()
        val days = intArrayOf(31, if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        if (mo !in 1..12 || d < 1 || d > days[mo - 1]) return null
        val h = g[4].ifEmpty { "0" }.toInt(); val mi = g[5].ifEmpty { "0" }.toInt(); val s = g[6].ifEmpty { "0" }.toInt()
        if (h > 23 || mi > 59 || s > 60) return null
        val frac = g[7].padEnd(3, '0').take(3).toInt()
        val zone = g[8]
        val offsetMin = if (zone.isEmpty() || zone.equals("Z", true)) 0 else {
            val digits = zone.substring(1).replace(":", "")
            val m = digits.substring(0, 2).toInt() * 60 + (digits.drop(2).toIntOrNull() ?: 0)
            if (zone[0] == '-') -m else m
        }
        return (g2d(y, mo, d) - EPOCH_JDN) * DAY + ((h * 60L + mi - offsetMin) * 60 + s) * 1000 + frac
    }

    private fun two(n: Int) = if (n < 10) "0$n" else "$n"

    /** "1403/01/05" for [ms]. */
    fun dayStampOf(ms: Long): String {
        val (y, m, d) = jalaliAt(ms)
        return "$y/${two(m)}/${two(d)}"
    }

    /** [dayStampOf] of an ISO time; "" when there is none. */
    fun dayStampOfIso(iso: String?): String = epochOfIso(iso)?.let { dayStampOf(it) } ?: ""

    /** "14:05" in the display zone. */
    fun clockOf(ms: Long): String {
        val min = Math.floorMod(ms + ZONE_MS, DAY) / 60_000
        return "${two((min / 60).toInt())}:${two((min % 60).toInt())}"
    }

    /** "1403/01/05 14:05". */
    fun stampOf(ms: Long): String = dayStampOf(ms) + " " + clockOf(ms)

    /** [stampOf] of an ISO time; "" when there is none. */
    fun stamp(iso: String?): String = epochOfIso(iso)?.let { stampOf(it) } ?: ""

    /** "5 فروردین 1403". */
    fun full(date: Date): String {
        val (y, m, d) = jalaliAt(date.time)
        return "$d ${MONTHS[m - 1]} $y"
    }

    /** [full] of an ISO time; "" when there is none. */
    fun full(iso: String?): String = epochOfIso(iso)?.let { full(Date(it)) } ?: ""

    /** "5 فروردین 1403، 14:05" of an ISO time; "" when there is none. */
    fun format(iso: String?): String = epochOfIso(iso)?.let { full(Date(it)) + "، " + clockOf(it) } ?: ""

    /** Day index in the display zone, the same for every time of one day; null without a time. */
    fun dayKeyOfIso(iso: String?): Long? = epochOfIso(iso)?.let { Math.floorDiv(it + ZONE_MS, DAY) }

    /** A list's day header: "امروز", "دیروز", "<weekday> 5 فروردین" this year, else [full]. */
    fun dayHeaderOfIso(iso: String?): String {
        val ms = epochOfIso(iso) ?: return ""
        val day = Math.floorDiv(ms + ZONE_MS, DAY)
        val today = Math.floorDiv(System.currentTimeMillis() + ZONE_MS, DAY)
        val (y, m, d) = jalaliAt(ms)
        return when {
            day == today -> "امروز"
            day == today - 1 -> "دیروز"
            // 1970-01-01 was a Thursday, index 5 from Saturday.
            y == todayJalali().first -> "${WEEK[Math.floorMod(day + 5, 7L).toInt()]} $d ${MONTHS[m - 1]}"
            else -> full(Date(ms))
        }
    }

    /** How long ago an ISO time was: "همین الان", "5 دقیقه پیش", "3 ساعت پیش", "دیروز",
     *  "4 روز پیش", older as [dayStampOf]; "" when there is none. */
    fun relative(iso: String?): String {
        val ms = epochOfIso(iso) ?: return ""
        val ago = System.currentTimeMillis() - ms
        val days = Math.floorDiv(System.currentTimeMillis() + ZONE_MS, DAY) - Math.floorDiv(ms + ZONE_MS, DAY)
        return when {
            ago < 60_000 -> "همین الان"
            ago < 3_600_000 -> "${ago / 60_000} دقیقه پیش"
            ago < DAY && days == 0L -> "${ago / 3_600_000} ساعت پیش"
            days == 1L -> "دیروز"
            days < 7 -> "$days روز پیش"
            else -> dayStampOf(ms)
        }
    }

    /** [n] written with Persian digits. */
    fun persianDigits(n: Long): String =
        n.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
}
