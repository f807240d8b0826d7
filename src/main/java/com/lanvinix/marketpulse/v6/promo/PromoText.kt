/*
 * Resolves the promo screen's text and date labels for the active locale, where L.isFa picks the
 * first (fa) or second (en) element of each text pair. raw is the single lookup point: delivered
 * config text for a key wins, and the built-in DEFAULTS serve as fallback. lineName and line build
 * on raw, adding a blank-legend fallback and placeholder filling. date and toLabel format
 * instants: Jalali day and month names in fa, US English patterns otherwise. Both read the same
 * fixed GMT+03:30 zone, so an en date and the "today" check agree on which calendar day an instant
 * falls in.
 */
package com.lanvinix.marketpulse.v6.promo

import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.L
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Promo copy. Delivered text wins per field when present; required fields fall
 * back to the built-in defaults here when the delivered text is missing or blank.
 */
object PromoText {

    // Built-in fa and en text per field.
    private val DEFAULTS: Map<String, Pair<String, String>> = mapOf(
        "rowTitle" to ("نمودار سودآوری ما" to "Our profit chart"),
        "rowLine" to ("{basket}، از {since}" to "{basket}, since {since}"),
        "pageTitle" to ("عملکرد VIP نوسانگیری" to "VIP swing performance"),
        "heroTitle" to ("سود واقعی سبد VIP" to "The real profit of our VIP basket"),
        "heroTitleName" to ("{name}، این سود واقعی سبد ماست" to "{name}, this is our basket's real profit"),
        "heroCaption" to ("{basket}، از {since} تا {to}" to "{basket}, {since} to {to}"),
        "chartNote" to (
            "هر نقطه، پایان یک روز معاملاتی است و همه خط‌ها از همان روز شروع شده‌اند." to
                "Each point is the end of a trading day; all lines start on the same day."
            ),
        "tileDays" to ("روز سودده از {sessions} روز معاملاتی" to "profitable days of {sessions} trading days"),
        "tileSignals" to ("سیگنال خرید و فروش در 30 روز گذشته" to "buy and sell signals in the last 30 days"),
        "compareTitle" to ("در همین مدت" to "Same period"),
        "legendIndex" to ("شاخص کل" to "TSE index"),
        "legendDollar" to ("دلار" to "Dollar"),
        "legendGold" to ("صندوق‌های طلا" to "Gold funds"),
        "goldNote" to (
            "میانگین {funds} صندوق طلا" to
                "Average of {funds} gold funds"
            ),
        "legendFixed" to ("صندوق درآمد ثابت" to "Fixed-income fund"),
        "factIndex" to ("شاخص کل {index}" to "TSE index {index}"),
        "factDollar" to ("دلار {dollar}" to "Dollar {dollar}"),
        "factGold" to ("صندوق‌های طلا {gold}" to "Gold funds {gold}"),
        "factFixed" to ("درآمد ثابت {fixed}" to "Fixed income {fixed}"),
        "factDays" to
            ("{up} روز سودده از {sessions}" to "{up} of {sessions} days up"),
        "factSignals" to
            ("{signals} سیگنال در 30 روز" to "{signals} signals in 30 days"),
        "benefitsTitle" to ("با VIP نوسانگیری" to "With VIP swing"),
        "benefit1" to (
            "هر خرید و فروش همین سبد، همان لحظه روی گوشی شما" to
                "Every buy and sell of this basket, on your phone the moment it happens"
            ),
        "benefit2" to ("نام نماد، قیمت ورود، حد سود و حد ضرر" to "Symbol, entry price, take-profit and stop-loss"),
        "benefit3" to (
            "تعداد سهم هر خرید و فروش، برای سرمایه خود شما" to
                "How many shares to buy or sell, for your own capital"
            ),
        "benefit4" to (
            "ویس و تحلیل مدیر، ویدیوهای VIP و ویدیوهای روزانه" to
                "The manager's voice notes, VIP videos and daily videos"
            ),
        "priceLine" to ("{price} تومان برای {duration} روز" to "{price} toman for {duration} days"),
        "perDayLine" to ("یعنی روزی {perDay} تومان" to "That is {perDay} toman a day"),
        "cta" to ("خرید اشتراک VIP نوسانگیری" to "Get VIP swing"),
        "lineNever" to (
            "با VIP، هر معامله همین سبد را همان لحظه می‌بینید و پابه‌پای ما جلو می‌آیید." to
                "With VIP you see every trade of this basket the moment it happens and follow along."
            ),
        "lineSince" to (
            "از پایان اشتراک شما ({days} روز پیش)، {basket} {sincePct} رشد کرده است." to
                "Since your subscription ended ({days} days ago), the {basket} grew {sincePct}."
            ),
        "lineSinceSignals" to (
            "از پایان اشتراک شما ({days} روز پیش)، {basket} {sincePct} رشد کرده و " +
                "{sinceSignals} سیگنال تازه منتشر شده است." to
                "Since your subscription ended ({days} days ago), the {basket} grew {sincePct} " +
                "and {sinceSignals} new signals were published."
            ),
        "lineDaily" to (
            "{dailyDays} روز باقی‌مانده تحلیل عمیق شما متوقف می‌شود و بعد از پایان VIP ادامه " +
                "پیدا می‌کند. ویدیوهای روزانه داخل VIP هم هست." to
                "Your {dailyDays} remaining Deep Analysis days pause and resume after VIP ends. " +
                "Daily videos are included in VIP too."
            ),
        "lineBronzeKeep" to (
            "اشتراک برنزی سایت شما هم با همین خرید {bonusDays} روز تمدید می‌شود." to
                "Your website Bronze subscription is also extended {bonusDays} days with this purchase."
            ),
        "lineBronzeReopen" to (
            "دسترسی سایت شما هم با همین خرید {bonusDays} روز دوباره باز می‌شود." to
                "Your website access also reopens for {bonusDays} days with this purchase."
            ),
        "lineUpgrade" to (
            "با قیمت ویژه ارتقا، هر دو اشتراک سایت و اپلیکیشن را با هم دارید." to
                "With the special upgrade price you get both the website and the app."
            ),
        "popupTitle" to ("سود واقعی سبد VIP" to "Our VIP basket's real profit"),
        "popupTitleName" to ("{name}، این سود واقعی سبد ماست" to "{name}, this is our basket's real profit"),
        "popupCta" to ("دیدن جزئیات و عضویت" to "See details and join"),
        "cardTitle" to ("سود واقعی سبد VIP" to "Real profit of the VIP basket"),
        "cardMore" to ("جزئیات بیشتر" to "More details"),
        "disclaimer" to (
            "بازده گذشته تضمینی برای سود آینده نیست." to
                "Past returns do not guarantee future profit."
            ),
        "sourceNote" to (
            "عددها از ارزش ثبت‌شده همین سبد است، نه شبیه‌سازی. قیمت معامله شما با قیمت " +
                "گزارش‌شده کمی فرق خواهد داشت." to
                "Figures come from this basket's recorded value, not a simulation. " +
                "Your own trade prices will differ slightly."
            )
    )

    // Keys whose blank delivered text falls back to the default.
    private val REQUIRED = setOf(
        "rowTitle", "pageTitle", "heroTitle", "popupTitle", "cardTitle",
        "cta", "popupCta", "disclaimer"
    )

    /**
     * Lookup order is the delivered text for the current locale, then the default, then "". A
     * delivered blank is returned as-is for keys outside REQUIRED, so a blank hides that field.
     * For required keys a blank falls through to DEFAULTS. Example with fa active and delivered
     * ("", "Buy"): "cta" gives the fa default, while "tileDays" gives "".
     */
    fun raw(data: PromoData?, key: String): String {
        val delivered = data?.config?.texts?.get(key)
        val deliveredText = delivered?.let { if (L.isFa) it.first else it.second }
        if (deliveredText != null && (deliveredText.isNotBlank() || key !in REQUIRED)) return deliveredText
        // A key found in neither the delivered texts nor DEFAULTS ends as "" rather than null, so
        // callers always get a String.
        val def = DEFAULTS[key]
        return def?.let { if (L.isFa) it.first else it.second } ?: ""
    }

    // Legend name of a chart line; a blank delivered name falls back to the default.
    fun lineName(data: PromoData?, kind: PromoLineKind): String {
        // The when has no else branch, so it must list every PromoLineKind. A new kind needs both
        // a branch here and a legend key in DEFAULTS.
        val key = when (kind) {
            PromoLineKind.Index -> "legendIndex"
            PromoLineKind.Dollar -> "legendDollar"
            PromoLineKind.Gold -> "legendGold"
            PromoLineKind.Fixed -> "legendFixed"
        }
        // Legend keys are not in REQUIRED, so raw can hand back a delivered blank. This re-applies
        // the default, so a legend is only empty when its key also has no default. Example: a
        // delivered ("", "") for Gold still shows "Gold funds" in en.
        return raw(data, key).ifBlank {
            val def = DEFAULTS[key]
            def?.let { if (L.isFa) it.first else it.second } ?: ""
        }
    }

    /**
     * Text goes through raw first, so the fallback rules apply before filling. The names in vars
     * match the braces used in DEFAULTS, such as basket, since and to.
     */
    fun line(data: PromoData?, key: String, vars: Map<String, String> = emptyMap()): String? =
        PromoFormat.fill(raw(data, key), vars)

    // Basket display names, locale-aware.
    fun basketLabel(key: String): String = when (key) {
        "MED" -> L.t("سبد ریسک متوسط", "Medium-risk basket")
        "LOW" -> L.t("سبد ریسک کم", "Low-risk basket")
        else -> L.t("سبد ریسک زیاد", "High-risk basket")
    }

    /**
     * As in basketLabel, any key other than "MED" or "LOW", including an empty or unknown one,
     * maps to the high-risk wording.
     */
    fun basketShort(key: String): String = when (key) {
        "MED" -> L.t("ریسک متوسط", "Medium risk")
        "LOW" -> L.t("ریسک کم", "Low risk")
        else -> L.t("ریسک زیاد", "High risk")
    }

    // "20 تیر" / "Jul 11": Jalali day and month in fa, US English otherwise.
    fun date(ms: Long, withYear: Boolean = false): String {
        // The fa path builds the label from the Jalali year, month and day that Jalali.jalaliAt
        // returns for the instant.
        if (L.isFa) {
            val (jy, jm, jd) = Jalali.jalaliAt(ms)
            // coerceIn keeps the month index inside faMonths, so an out-of-range month cannot
            // throw. Example: month 4, day 20 gives "20 تیر", and withYear appends the year after
            // the month name.
            val base = "$jd ${faMonths[(jm - 1).coerceIn(0, 11)]}"
            return if (withYear) "$base $jy" else base
        }
        // A fresh SimpleDateFormat is created per call because instances keep mutable state and
        // are not thread-safe. Without the zone set below, en dates would follow the device's
        // default zone instead of the offset toLabel uses.
        val fmt = SimpleDateFormat(if (withYear) "MMM d, yyyy" else "MMM d", Locale.US)
        fmt.timeZone = tz
        return fmt.format(Date(ms))
    }

    /**
     * Index 0 is the first Jalali month, which is why date subtracts 1 from the month number.
     */
    private val faMonths = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    )
    // Fixed UTC+03:30 offset.
    private val tz = TimeZone.getTimeZone("GMT+03:30")

    // End of a range caption: "today" instead of a same-day date.
    fun toLabel(ms: Long, now: Long = System.currentTimeMillis()): String {
        // Milliseconds in one day, used to turn shifted instants into whole day numbers.
        val day = 86_400_000L
        // Both instants are shifted by the fixed offset before integer division, so "same" means
        // the same calendar day at UTC+03:30, not in the device's zone. Example: ms at 21:00 UTC
        // on day D becomes 00:30 on D+1. now at 20:00 UTC on D becomes 23:30 on D. The days
        // differ, so a date is shown.
        val same = (ms + tz.rawOffset) / day == (now + tz.rawOffset) / day
        // Only the same-day case becomes "today". Every other instant, past or future, falls back
        // to the short date without a year.
        return if (same) L.t("امروز", "today") else date(ms, false)
    }
}
