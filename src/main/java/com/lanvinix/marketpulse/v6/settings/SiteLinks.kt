package com.lanvinix.marketpulse.v6.settings

/** نشانی صفحه‌های حساب کاربری و امنیت در سایت. */
object SiteLinks {
    /**
     * These are computed getters, but each access returns the same fixed URL.
     */
    val profile: String
        get() = "https://www.site.example/account/profile"
    val security: String
        get() = "https://www.site.example/account/security"
}
