/*
 * Six tabs, kept in declaration order, each carrying a Persian display label.
 */
package com.lanvinix.marketpulse.data

enum class Tab(val label: String) {
    Signals("داشبورد"), Portfolio("سبد مدیر"), MyPortfolio("خرید من"), Watch("دیده‌بان"), Videos("ویدیو"), Profile("پروفایل")
}
