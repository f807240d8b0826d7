/*
 * Holds the Persian UI text for reviewing a detected corporate event on a held symbol, such as a
 * rights issue, bonus shares or a cash dividend. The constants are grouped by flow: list and row
 * chips, the rights-issue question, the correction of an event earlier recorded as bonus shares,
 * the new-event prompt with its preview and input errors, and the option labels with their hints.
 * Brace tokens such as {symbol} are literal text, and this object never replaces them, so callers
 * must substitute every token themselves.
 */
package com.lanvinix.marketpulse.ui.screens

/** Strings for the corporate-event review screen. */
internal object EvtStr {
    const val LIST_TITLE = "رویدادهای بررسی‌نشده"
    const val LIST_EMPTY = "رویداد بررسی‌نشده‌ای ندارید"
    /**
     * {n} is the count of pending events and must be substituted before display.
     */
    const val SUMMARY_BADGE_PENDING = "{n} رویداد بررسی‌نشده"
    const val ROW_CHIP_PENDING = "در انتظار تایید شما"
    const val ROW_CHIP_APPLIED = "عددها اصلاح شد"
    const val ROW_CHIP_REJECTED = "رویداد رد شد"
    /**
     * The text promises to hide the symbol's profit and loss until the kind of capital increase is
     * confirmed, so screens that use it should keep that figure hidden.
     */
    const val ROW_LABEL_SUPPRESSED = "تا تایید نوع افزایش سرمایه، سود و زیان این نماد نشان داده نمی‌شود"

    const val RIGHTS_TITLE = "افزایش سرمایه {symbol} از نوع حق تقدم بوده"
    /**
     * {rightsSymbol} names the traded rights instrument, and the body argues from it that the
     * increase was not bonus shares.
     */
    const val RIGHTS_BODY = "نماد {rightsSymbol} در بازار معامله شده. یعنی این افزایش سرمایه سهم جایزه نبوده و شما یا باید برایش پول واریز می‌کردید یا حق تقدمتان فروخته می‌شد. کدام یک برای شما اتفاق افتاد؟"
    /**
     * Worded as the reply to RIGHTS_BTN_UNKNOWN, so it fits only after that choice.
     */
    const val RIGHTS_UNKNOWN_NOTE = "باشد. اگر تا چند هفته دیگر کاری نکنید، معمولا کارگزار خودش حق تقدم شما را می‌فروشد و پولش را به حسابتان می‌ریزد. هر وقت آن پول آمد، همین‌جا بگویید."
    const val RIGHTS_BTN_PAID = "پول واریز کردم"
    const val RIGHTS_BTN_SOLD = "پول واریز نکردم، حق تقدمم فروخته شد"
    const val RIGHTS_BTN_UNKNOWN = "هنوز هیچ کاری نکرده‌ام"

    const val FIX_TITLE = "باید عدد {symbol} را اصلاح کنیم"
    /**
     * This applies to a symbol already adjusted as bonus shares, and the text promises that no
     * figure changes until the user confirms.
     */
    const val FIX_BODY = "قبلا گفتید افزایش سرمایه {symbol} از نوع سهم جایزه بوده و ما بر همان اساس تعداد سهم و قیمت خریدتان را عوض کردیم. حالا نماد {rightsSymbol} در بازار معامله شده، یعنی آن افزایش سرمایه حق تقدم بوده و ریاضی‌اش فرق دارد. تا وقتی خودتان تایید نکنید، هیچ عددی را عوض نمی‌کنیم."
    const val FIX_BTN_PAID = "درست است، پول واریز کرده بودم"
    const val FIX_BTN_SOLD = "درست است، حق تقدمم فروخته شد"
    const val FIX_BTN_KEEP = "نه، همان که ثبت کردم درست است"
    const val BLOCKED_NOTE = "سهم‌های جدید این افزایش سرمایه تا آزاد شدنشان قابل فروش نیستند، ولی در دارایی شما حساب می‌شوند."
    /**
     * {date} marks the event date after which sold rows were left unadjusted.
     */
    const val SKIPPED_CLOSED_NOTE = "ردیف‌های فروخته‌شده این نماد دست نخوردند. اگر بعد از {date} از این نماد فروخته‌اید، سود و زیان آن ردیف را خودتان اصلاح کنید."

    const val EVT_NEW_TITLE = "نماد {symbol} با قیمت جدید باز شد"
    const val EVT_NEW_BODY = "این نماد چند روز بسته بود و حالا با قیمت کمتری باز شده. معمولا یعنی شرکت افزایش سرمایه داده و تعداد سهم شما بیشتر شده. تا وقتی تایید نکنید، سود و زیان این نماد را نشان نمی‌دهیم چون درست نیست."
    /**
     * {pct} is the guessed bonus percentage, written without a percent sign because the text
     * already says "percent".
     */
    const val EVT_NEW_GUESS = "حدس ما: افزایش سرمایه {pct} درصد از نوع سهم جایزه"
    const val EVT_BTN_CONFIRM = "درست است، اعمال کن"
    const val EVT_BTN_PREVIEW = "ببین چه می‌شود"
    const val EVT_BTN_NOTHING = "هیچ اتفاقی نیفتاده"
    const val EVT_BTN_OTHER = "نه، چیز دیگری بود"
    const val EVT_BTN_LATER = "بعدا می‌گویم"
    const val EVT_PREVIEW_TITLE = "اگر تایید کنید، این می‌شود"
    const val EVT_PREVIEW_SHARES = "تعداد سهم شما: {q0} به {q1}"
    /**
     * The buy prices {p0} and {p1} are labelled in rials, while the cost lines below use tomans,
     * so fillers must pass values in the unit each string names.
     */
    const val EVT_PREVIEW_BUYPRICE = "قیمت خرید شما: {p0} ریال به {p1} ریال"
    /**
     * Use COST_DOWN when cash came into the account, COST_UP when it left, and COST_SAME, which
     * takes a single {cost}, when the cost is unchanged.
     */
    const val EVT_PREVIEW_COST_DOWN = "بهای تمام‌شده شما {cost0} تومان بود و {cost1} تومان می‌شود، چون {cash} تومان پول به حساب شما آمده."
    const val EVT_PREVIEW_COST_UP = "بهای تمام‌شده شما {cost0} تومان بود و {cost1} تومان می‌شود، چون {cash} تومان از حساب شما رفته."
    const val EVT_PREVIEW_COST_SAME = "پولی که داده‌اید عوض نمی‌شود: {cost} تومان"
    const val EVT_CHECK_BROKER = "لطفا تعداد سهم را با برنامه کارگزاری خودتان مقایسه کنید. اگر فرق داشت، عدد درست را همین‌جا وارد کنید."
    const val EVT_HINT_ESTIMATE = "این عدد تخمین ماست. اگر با فیش کارگزاری‌تان نمی‌خواند، خودتان درستش کنید."
    const val EVT_FIELD_NEW_QTY = "تعداد سهم شما الان در کارگزاری چند تاست؟"
    const val EVT_FIELD_CASH_IN = "چند تومان به حساب شما آمد؟"
    const val EVT_FIELD_CASH_OUT = "چند تومان از حساب شما رفت؟"
    const val WARN_FACTOR_MISMATCH = "عددهایی که وارد کردید با تغییر قیمت تابلو نمی‌خواند. یک بار دیگر تعداد سهم و مبلغ را با برنامه کارگزاری‌تان بسنجید."
    /**
     * {q0} is the current share count, and the new count must be strictly greater.
     */
    const val ERR_QTY_LOW = "تعداد سهم جدید باید از {q0} بیشتر باشد."
    const val ERR_QTY_HIGH = "این تعداد بیش از حد بزرگ است. لطفا دوباره از برنامه کارگزاری‌تان بخوانید."
    /**
     * This tells the user that the cash field is entered in tomans.
     */
    const val ERR_CASH_BIG = "این مبلغ از کل ارزش این سهم بیشتر است. واحد این کادر تومان است."
    const val ERR_CASH_ZERO = "مبلغ را وارد کنید (به تومان)."

    /**
     * Each OPT_*_LABEL pairs with the OPT_*_HINT that follows it to describe one answer.
     */
    const val OPT_RIGHTS_PAID_LABEL = "حق تقدم را خریدم و پول واریز کردم"
    const val OPT_RIGHTS_PAID_HINT = "برای گرفتن سهم جدید، از حساب من پول رفت"
    const val OPT_RIGHTS_SOLD_LABEL = "حق تقدمم فروخته شد و پول گرفتم"
    const val OPT_RIGHTS_SOLD_HINT = "پولی ندادم، به جایش پول به حسابم آمد و تعداد سهمم عوض نشد"
    const val OPT_BONUS_LABEL = "سهم جایزه گرفتم"
    const val OPT_BONUS_HINT = "تعداد سهمم بیشتر شد ولی پولی ندادم و پولی هم نگرفتم"
    const val OPT_CASH_LABEL = "سود نقدی به حسابم واریز شد"
    const val OPT_CASH_HINT = "تعداد سهمم عوض نشد، فقط پول به حسابم آمد"
    const val OPT_BOTH_LABEL = "هم سهم جایزه گرفتم هم سود نقدی"
    const val OPT_BOTH_HINT = "هم تعداد سهمم بیشتر شد هم پول به حسابم آمد"
}
