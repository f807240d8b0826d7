/*
 * Chart time ranges, each with a key string and display label.
 */
package com.lanvinix.marketpulse.net

enum class ChartRange(val key: String, val label: String) {
    Day("day", "امروز"), Week("week", "هفته"), Month("month", "ماه"), All("all", "همه")
}
