/*
 * Returns the key selector's result for the item at a given list index.
 */
package com.lanvinix.marketpulse.v6.search

class ItemKeyLookupAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
