package com.lanvinix.marketpulse.net

/** One `label: value unit` row. */
data class KeyValueRow(val label: String, val value: String, val unit: String?, val tone: BlockTone)
