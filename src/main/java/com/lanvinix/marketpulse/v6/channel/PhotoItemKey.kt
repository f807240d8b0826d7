package com.lanvinix.marketpulse.v6.channel

/** Item key: the given key lambda applied to the index and its photo. */
internal class PhotoItemKey(
    private val key: (index: Int, item: ChannelProfileApi.Photo) -> Any,
    private val items: List<ChannelProfileApi.Photo>,
) : (Int) -> Any {
    /**
     * Throws for an out-of-range i, and keys must be unique within the list.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
