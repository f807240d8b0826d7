/*
 * Turns a list index into the key selector's result for that item.
 */
package com.lanvinix.marketpulse.v6.search

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
