package com.lanvinix.marketpulse.v6.server

// Resolves the key of the i-th item by applying the key function to it.
private class ItemKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws from the list access; nothing here checks bounds.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
