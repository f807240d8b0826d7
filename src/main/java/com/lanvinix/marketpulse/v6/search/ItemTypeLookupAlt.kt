/*
 * Adapts a per-item content-type selector into a lookup by list position, where an out-of-range
 * index throws.
 */
package com.lanvinix.marketpulse.v6.search

class ItemTypeLookupAlt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
