package com.lanvinix.marketpulse.v6

import com.lanvinix.marketpulse.util.Jalali
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date / time formatting in the fixed display zone (UTC+03:30): Jalali dates with Persian names in FA mode,
 * English month/weekday names in EN mode.
 */
internal object DateFmt {
    private const val DAY = 86_400_000L

    // All dates are shown in the app's fixed display zone — UTC+03:30 (no DST).
    private val tz: TimeZone = TimeZone.getTimeZone("GMT+03:30")
    private fun cal(ms: Long): Calendar = Calendar.getInstance(tz).apply { timeInMillis = ms }
    /**
     * Shifting by the zone offset (12,600,000 ms for +03:30) makes the integer division roll over
     * at display-zone midnight rather than UTC midnight. For example, 20:30 UTC is 00:00 local and
     * already counts as the next day.
     */
    private fun dayIndex(ms: Long): Long = (ms + tz.rawOffset) / DAY

    fun clock(ms: Long): String {   // "HH:MM" in the display zone (always 24h)
        val c = cal(ms)
        val h = c.get(Calendar.HOUR_OF_DAY)
        val m = c.get(Calendar.MINUTE)
        fun p(x: Int) = if (x < 10) "0$x" else "$x"
        return "${p(h)}:${p(m)}"
    }

    /**
     * Index 0 is a placeholder so Calendar.DAY_OF_WEEK (1..7) can index the array directly, which
     * is why the names start at Sunday.
     */
    private val faWeek = arrayOf("", "یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه")
    private val faMonths = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )

    private fun weekday(ms: Long): String {
        val dow = cal(ms).get(Calendar.DAY_OF_WEEK)     // 1=Sunday … 7=Saturday (Gregorian)
        if (L.isFa) return faWeek[dow]
        return SimpleDateFormat("EEEE", Locale.US).apply { timeZone = tz }.format(Date(ms))
    }

    private fun dayMonth(ms: Long): String {            // "3 تیر" / "Oct 3"
        if (L.isFa) {
            val (_, m, d) = Jalali.jalaliAt(ms)
            // Jalali months are 1-based, and coerceIn keeps an out-of-range month from throwing an
            // index error.
            return "$d ${faMonths[(m.toInt() - 1).coerceIn(0, 11)]}"
        }
        return SimpleDateFormat("MMM d", Locale.US).apply { timeZone = tz }.format(Date(ms))
    }

    private fun fullDate(ms: Long): String {            // "3 تیر 1404" / "Oct 3, 2025"
        if (L.isFa) {
            val (y, m, d) = Jalali.jalaliAt(ms)
            return "$d ${faMonths[(m.toInt() - 1).coerceIn(0, 11)]} $y"
        }
        return SimpleDateFormat("MMM d, yyyy", Locale.US).apply { timeZone = tz }.format(Date(ms))
    }

    /** Compact time for a conversation row: today (or later) -> "HH:MM", yesterday -> "Yesterday",
     *  under 7 days -> weekday, under 300 days -> "3 تیر", older -> full date. Empty for null or non-positive. */
    fun chatTime(ms: Long?): String {
        if (ms == null || ms <= 0) return ""
        val today = dayIndex(System.currentTimeMillis())
        val d = dayIndex(ms)
        val diff = today - d
        return when {
            // Future days also land here, so a timestamp dated tomorrow shows only its clock time.
            diff <= 0 -> clock(ms)
            diff == 1L -> L.t("دیروز", "Yesterday")
            diff < 7 -> weekday(ms)
            diff < 300 -> dayMonth(ms)
            else -> fullDate(ms)
        }
    }

    /** Day-separator label: "امروز" / "دیروز" / "فردا" / "سه‌شنبه 3 تیر" / "3 تیر 1404". */
    fun dayPill(ms: Long): String {
        val diff = dayIndex(System.currentTimeMillis()) - dayIndex(ms)
        return when {
            diff == 0L -> L.t("امروز", "Today")
            diff == 1L -> L.t("دیروز", "Yesterday")
            diff == -1L -> L.t("فردا", "Tomorrow")
            // abs gives future days within 300 the same weekday form as past ones.
            kotlin.math.abs(diff) < 300 -> "${weekday(ms)} ${dayMonth(ms)}"
            else -> fullDate(ms)
        }
    }

    /** Per-day grouping key (day index in the display zone). */
    fun dayKey(ms: Long): Long = dayIndex(ms)

    /** Full long date, "3 تیر 1404" / "Oct 3, 2025". */
    fun longDate(ms: Long): String = fullDate(ms)
}
