/*
 * Resolves an index to key(items[index]), so the index must be in range.
 */
package com.lanvinix.marketpulse.ui.screens

class ItemKeyLambda2(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
