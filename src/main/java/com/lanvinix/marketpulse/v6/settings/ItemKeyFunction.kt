/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.lanvinix.marketpulse.v6.settings

private class ItemKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
