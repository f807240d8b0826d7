/*
 * Plain holder of eight integer counts, including total, shown and more.
 */
package com.lanvinix.marketpulse.net

data class CatchupCounts(val buys: Int, val sells: Int, val watch: Int, val voices: Int, val videos: Int, val total: Int, val shown: Int, val more: Int)
