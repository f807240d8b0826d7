/*
 * Adapts a per-item content-type lambda into an index lookup over items.
 */
package com.lanvinix.marketpulse.v6.settings

private class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
