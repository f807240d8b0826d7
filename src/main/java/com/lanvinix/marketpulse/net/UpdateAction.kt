package com.lanvinix.marketpulse.net

/** What to do about an update. */
enum class UpdateAction { None, Notice, Block }
