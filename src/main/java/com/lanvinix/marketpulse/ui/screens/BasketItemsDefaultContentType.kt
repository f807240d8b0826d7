/*
 * Default content-type function that returns null for every item.
 */
package com.lanvinix.marketpulse.ui.screens

private object BasketItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
