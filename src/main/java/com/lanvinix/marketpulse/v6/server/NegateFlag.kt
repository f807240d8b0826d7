package com.lanvinix.marketpulse.v6.server

// Predicate that holds while the flag is false.
private val negateFlag: suspend (Boolean) -> Boolean = { !it }
