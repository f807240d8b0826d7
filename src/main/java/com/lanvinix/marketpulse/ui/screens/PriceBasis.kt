package com.lanvinix.marketpulse.ui.screens

/** Which price the shown distances are based on; [note] is the text shown for it. */
enum class PriceBasis(val note: String) {
    /**
     * Constants carry only their note text; nothing here computes distances, so callers choose the
     * basis.
     */
    None("قیمت زنده در دسترس نیست؛ فقط سطح‌های اعلام‌شده نمایش داده می‌شود."),

    Unknown("وضعیت بازار هنوز تایید نشده — فاصله‌ها بر اساس آخرین قیمت تابلو است."),

    Closed("بازار باز نیست — فاصله‌ها بر اساس آخرین قیمت ثبت‌شده تابلو حساب شده‌اند."),

    Board("فاصله‌ها بر اساس آخرین قیمت تابلو است؛ توقف نماد یا تعطیلی بازار قیمت را ثابت نگه می‌دارد.");
}
