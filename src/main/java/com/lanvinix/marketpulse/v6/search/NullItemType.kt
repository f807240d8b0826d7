/*
 * A stateless selector that returns null as the content type for any item.
 */
package com.lanvinix.marketpulse.v6.search

object NullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
