/*
 * Turns a per-item key lambda into an index lookup over items.
 */
package com.lanvinix.marketpulse.v6.channel

private fun <T> forwardItemKey(key: (T) -> Any?, items: List<T>): (Int) -> Any? =
  { i: Int -> key(items[i]) }
