package com.lanvinix.marketpulse.ui.screens

// Maps every item to null.
internal object VideoNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so any input, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
