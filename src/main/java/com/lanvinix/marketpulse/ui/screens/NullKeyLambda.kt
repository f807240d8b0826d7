/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.lanvinix.marketpulse.ui.screens

object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
