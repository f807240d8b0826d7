/*
 * Returns true for zero and any positive integer, false for negatives.
 */
package com.lanvinix.marketpulse.v6.server

private fun isNonNegative(i: Int) = i >= 0
