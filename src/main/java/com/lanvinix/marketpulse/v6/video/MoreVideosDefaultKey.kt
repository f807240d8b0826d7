package com.lanvinix.marketpulse.v6.video

/**
 * Default content type of an item in the panel's `items` list: always `null`.
 */
internal fun moreVideosDefaultKey(item: Any?): Any? = null
