package com.lanvinix.marketpulse.v6.channel

/**
 * Looks up the content type of the list entry at a given index.
 */
internal class VideoItemContentType(
    private val contentType: (VEl) -> Any,
    private val items: List<VEl>,
) {
    /**
     * Index must lie within items, or List.get throws.
     */
    operator fun invoke(index: Int): Any = contentType(items[index])
}
