package com.lanvinix.marketpulse.v6.settings

// Default content type: every item maps to null.
private class NullKeyFunction : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
