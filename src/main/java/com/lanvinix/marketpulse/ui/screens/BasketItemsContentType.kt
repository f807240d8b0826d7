/*
 * Wraps a per-item content-type function as an index lookup into items; an out-of-range index
 * throws.
 */
package com.lanvinix.marketpulse.ui.screens

private class BasketItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
