package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.net.HoldingEventKind
import com.lanvinix.marketpulse.util.Fa

// Replaces each "{key}" placeholder in s with its value.
private fun tpl(s: String, vararg pairs: Pair<String, String>): String {
    var out = s
    // Pairs apply in order, so a value containing a later "{key}" gets replaced too.
    for ((k, v) in pairs) out = out.replace("{$k}", v)
    return out
}

/** Short, clean percent: no decimals unless needed; empty when there is no positive finite value. */
private fun evtPctText(e: HoldingEvent): String {
    // suggestedPercent wins over rawPercent.
    val p = e.suggestedPercent ?: e.rawPercent ?: return ""
    if (!p.isFinite() || p <= 0) return ""
    // Whole values print without decimals, e.g. 12.0 gives "12" and 12.5 gives "12.5". The 1e9
    // bound keeps toLong exact.
    return if (p == kotlin.math.floor(p) && p < 1e9) {
        Fa.d(p.toLong())
    } else {
        // Locale.US keeps '.' as the separator whatever the device locale.
        Fa.d("%.1f".format(java.util.Locale.US, p))
    }
}

// ---- Server-provided UI text (holding event). Each helper falls back to the
// bundled Persian when the value is absent or blank. ----
private fun evtOr(server: String?, fallback: String): String =
    if (server.isNullOrBlank()) fallback else server

private fun evtBtnLabel(e: HoldingEvent, key: String, fallback: String): String =
    evtOr(e.text.buttons[key], fallback)

private fun evtFieldLabel(e: HoldingEvent, kind: HoldingEventKind, key: String, fallback: String): String =
    evtOr(e.optionOf(kind)?.fields?.firstOrNull { it.key == key }?.label, fallback)

private fun evtFieldHint(e: HoldingEvent, kind: HoldingEventKind, key: String, fallback: String): String =
    evtOr(e.optionOf(kind)?.fields?.firstOrNull { it.key == key }?.hint, fallback)

/** Bundled (title, desc) for each event option. */
private fun evtLocalOption(kind: HoldingEventKind): Pair<String, String> = when (kind) {
    HoldingEventKind.CapitalIncrease ->
        "سهم جایزه گرفتم" to "تعداد سهمم بیشتر شد ولی پولی ندادم و پولی هم نگرفتم"
    HoldingEventKind.CashDividend ->
        "سود نقدی به حسابم واریز شد" to "تعداد سهمم عوض نشد، فقط پول به حسابم آمد"
    HoldingEventKind.Both ->
        "هم سهم جایزه گرفتم هم سود نقدی" to "هم تعداد سهمم بیشتر شد هم پول به حسابم آمد"
    HoldingEventKind.RightsPaid ->
        "حق تقدم را خریدم و پول واریز کردم" to "برای گرفتن سهم جدید، از حساب من پول رفت"
    HoldingEventKind.RightsSold ->
        "حق تقدمم فروخته شد و پول گرفتم" to "پولی ندادم، به جایش پول به حسابم آمد و تعداد سهمم عوض نشد"
}

/** Returns a Persian error message, or null if the input is valid. */
private fun evtValidate(
    e: HoldingEvent, kind: HoldingEventKind, qtyText: String, cashText: String, correct: Boolean,
): String? {
    if (kind.needsQuantity) {
        val q = qtyText.toDoubleOrNull()
        val must = tpl(
            "تعداد سهم جدید باید از {q0} بیشتر باشد.",
            "q0" to Fa.d(fmtQty(e.q0)),
        )
        if (q == null || !q.isFinite() || q <= 0) return must
        // When correcting, any positive quantity passes. Otherwise it must exceed q0, and the 1e-9
        // margin treats a parsed value equal to q0 as not greater.
        if (!correct && e.q0 > 0 && q <= e.q0 + 1e-9) return must
        // Upper bound of 21 times the old count, e.g. q0 = 100 rejects more than 2100. Skipped
        // when q0 is zero.
        if (e.q0 > 0 && q > e.q0 * 21) {
            return "این تعداد بیش از حد بزرگ است. لطفا دوباره از برنامه کارگزاری‌تان بخوانید."
        }
    }
    if (kind.needsCash) {
        val c = cashText.toDoubleOrNull()
        if (c == null || !c.isFinite() || c <= 0) return "مبلغ را وارد کنید (به تومان)."
        // Rejects amounts above 50 times costToman, e.g. cost 2,000,000 caps at 100,000,000. No
        // cap when the cost is zero.
        if (e.costToman > 0 && c > e.costToman * 50) {
            return "این مبلغ از کل ارزش این سهم بیشتر است. واحد این کادر تومان است."
        }
    }
    return null
}
