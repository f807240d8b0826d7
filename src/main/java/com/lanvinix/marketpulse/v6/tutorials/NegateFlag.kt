package com.lanvinix.marketpulse.v6.tutorials

/** Suspend predicate that negates its flag. */
internal val negateFlag: suspend (Boolean) -> Boolean = { !it }
