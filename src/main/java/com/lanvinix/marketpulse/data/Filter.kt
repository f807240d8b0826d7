/*
 * Four filter options, each paired with the Persian label shown to users.
 */
package com.lanvinix.marketpulse.data

enum class Filter(val label: String) { All("همه"), Buy("خرید"), Sell("فروش"), Note("نکته‌ها") }
