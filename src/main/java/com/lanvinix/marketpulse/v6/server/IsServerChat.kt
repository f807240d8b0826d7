package com.lanvinix.marketpulse.v6.server

/** Server channels stand in the chat list as "ch:" plus the channel id. */
fun isServerChat(id: String): Boolean = id.startsWith("ch:")
