/*
 * Three item statuses, each with a Persian display label.
 */
package com.lanvinix.marketpulse.net

enum class ItemStatus(val label: String) {
    Watchlist("زیر نظر"), Bought("خرید"), Sold("فروش");
    companion object {
        /**
         * Exact match only; null or any unknown string falls back to Watchlist.
         */
        fun from(raw: String?) = when (raw) {
            "BOUGHT" -> Bought
            "SOLD" -> Sold
            else -> Watchlist
        }
    }
}
