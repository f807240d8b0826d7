package com.lanvinix.marketpulse.util

/** A link found in plain text by [Rich.detectLinks]: [length] characters from [offset], opening
 *  [url]. */
data class AutoLink(val offset: Int, val length: Int, val url: String) {
    val end: Int get() = offset + length
}
