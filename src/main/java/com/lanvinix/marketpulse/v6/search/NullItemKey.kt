/*
 * A shared selector that ignores its item and always yields null as the key.
 */
package com.lanvinix.marketpulse.v6.search

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
