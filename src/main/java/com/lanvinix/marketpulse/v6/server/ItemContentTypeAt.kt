package com.lanvinix.marketpulse.v6.server

// Resolves the content type of the i-th item by applying the content-type function to it.
private class ItemContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index must stay below items.size; otherwise the list access throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
