/*
 * Adapts an item-based key lambda to index form, returning key(items[index]).
 */
package com.lanvinix.marketpulse.v6.stories

class ViewersSheetItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
