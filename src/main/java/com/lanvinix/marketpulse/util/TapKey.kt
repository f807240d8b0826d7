/*
 * Groups a spoiler number, hidden flag and optional URL; data-class equality compares all three
 * fields.
 */
package com.lanvinix.marketpulse.util

internal data class TapKey(val spoiler: Int, val hidden: Boolean, val url: String?)
