/*
 * Returns the given flag unchanged: true gives true, false gives false.
 */
package com.lanvinix.marketpulse.v6.server

internal fun passThroughFlag(flag: Boolean): Boolean = flag
