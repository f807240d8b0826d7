package com.lanvinix.marketpulse.ui

/**
 * سبد ریسک. [wire] مقدارِ متنیِ سبد است؛ [None] بدون سبد و بدون مقدارِ متنی.
 */
enum class RiskBasket(val label: String, val wire: String?) {
    /**
     * Keep None the only entry with a null wire. Both from(null) and unmatched strings yield None.
     */
    None("بدون سبد", null),
    Low("ریسک کم", "LOW"),
    Med("ریسک متوسط", "MED"),
    High("ریسک زیاد", "HIGH");

    /** متن فارسیِ تعریفِ سطح ریسک. */
    val description: String
        get() = when (this) {
            None -> ""
            Low -> "تنوع زیاد + درصد قابل توجه در بازارهای موازی دیگر"
            Med -> "تنوع متوسط + بازارهای موازی"
            High -> "تنوع کم در سبد"
        }

    /**
     * choices and settingsOrder build a fresh list on every read.
     */
    companion object {
        /** سبدِ متناظر با مقدارِ متنی؛ در نبودِ تطابق [None]. */
        fun from(wire: String?): RiskBasket = entries.firstOrNull { it.wire == wire } ?: None

        /** سطوحِ سبدِ واقعی (بدون «بدون سبد»). */
        val choices: List<RiskBasket>
            get() = listOf(Low, Med, High)

        /** ترتیبِ نمایش در تنظیمات — زیاد بالا، کم پایین. */
        val settingsOrder: List<RiskBasket>
            get() = listOf(High, Med, Low)
    }
}
