/*
 * Adapts an item-based content-type lambda to the index-based form by applying it to items[index].
 */
package com.lanvinix.marketpulse.v6.stories

class ViewersSheetItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
