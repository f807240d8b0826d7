/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.lanvinix.marketpulse.ui.screens

object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
