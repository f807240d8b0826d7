/*
 * Maps a list index to contentType of the item at that index.
 */
package com.lanvinix.marketpulse.ui.screens

class ItemContentTypeLambda2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
