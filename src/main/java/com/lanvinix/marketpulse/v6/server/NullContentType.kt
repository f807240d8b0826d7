package com.lanvinix.marketpulse.v6.server

// Default content type: every item reports null.
private val NullContentType = { _: Any? -> null }
