package com.lanvinix.marketpulse.v6.edit

import com.lanvinix.marketpulse.util.TextEntity

/** Editor text plus its entities. */
data class RichContent(val text: String, val entities: List<TextEntity>)
