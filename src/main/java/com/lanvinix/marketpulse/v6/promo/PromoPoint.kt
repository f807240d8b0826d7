/*
 * Holds one chart point as a Long t paired with a Double r.
 */
package com.lanvinix.marketpulse.v6.promo

data class PromoPoint(val t: Long, val r: Double)
