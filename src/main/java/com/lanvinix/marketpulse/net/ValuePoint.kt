/*
 * Holds one series point, a positive timestamp t and a finite value v; ValueHistory.parse builds
 * points only from such pairs.
 */
package com.lanvinix.marketpulse.net

data class ValuePoint(val t: Long, val v: Double)
