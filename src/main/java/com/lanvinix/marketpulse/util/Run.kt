/*
 * Pairs a start and end position with an optional TapKey, which may be null.
 */
package com.lanvinix.marketpulse.util

internal class Run(val start: Int, val end: Int, val key: TapKey?)
