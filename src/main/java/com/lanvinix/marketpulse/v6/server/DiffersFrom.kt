/*
 * Tests inequality; firstWakeNotAt uses it to wait until the wake counter changes.
 */
package com.lanvinix.marketpulse.v6.server

internal fun differsFrom(value: Int, at: Int): Boolean = value != at
