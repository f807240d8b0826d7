/*
 * Four post kinds, each tagged with the Persian text used as its label.
 */
package com.lanvinix.marketpulse.data

enum class PostKind(val label: String) { Buy("خرید"), Sell("فروش"), Watch("زیر نظر"), Note("نکته") }
