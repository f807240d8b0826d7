package com.lanvinix.marketpulse.util

/** One block of a message from [Rich.blocks]: the text range [start, end) and whether it is a
 *  quote (shown as an indented card) or plain text. */
data class RichBlock(val start: Int, val end: Int, val quote: Boolean)
