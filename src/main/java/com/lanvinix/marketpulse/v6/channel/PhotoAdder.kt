/*
 * Wraps a callback, and pick invokes it directly.
 */
package com.lanvinix.marketpulse.v6.channel

class PhotoAdder(private val open: () -> Unit) {
    fun pick() = open()
}
