package com.lanvinix.marketpulse.v6.stories

/** Default content type for the viewers list items: always null. */
object ViewersSheetItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
