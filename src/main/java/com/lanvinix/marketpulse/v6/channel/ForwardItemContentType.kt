/*
 * Turns a per-item content-type lambda into an index lookup over items.
 */
package com.lanvinix.marketpulse.v6.channel

private fun <T> forwardItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
  { i: Int -> contentType(items[i]) }
