/*
 * Holds a buy price with an optional fee percent and amount.
 */
package com.lanvinix.marketpulse.net

data class BuyPriceSave(val buyPrice: Double, val feePercent: Double?, val feeAmount: Double?)
