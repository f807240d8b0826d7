package com.lanvinix.marketpulse.v6.channel

// Default content type: no item declares one.
private val forwardNoContentType: (Any?) -> Any? = { null }
