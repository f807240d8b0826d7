/*
 * Returns the content-type selector's result for the item at a list index.
 */
package com.lanvinix.marketpulse.v6.search

class ItemTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
