package com.lanvinix.marketpulse.v6.channel

/** Content type: none, all photos share one type. */
internal class PhotoItemType(private val items: List<ChannelProfileApi.Photo>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Throws for an out-of-range i, the same as PhotoItemKey.
        items[i]
        return null
    }
}
