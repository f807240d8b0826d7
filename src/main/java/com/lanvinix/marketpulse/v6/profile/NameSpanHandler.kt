/*
 * Function object that forwards each (start, width) call to the header's onNameSpan.
 */
package com.lanvinix.marketpulse.v6.profile

internal class NameSpanHandler(
    private val header: CollapsingHeader,
) : (Float, Float) -> Unit {
    override fun invoke(start: Float, width: Float) {
        header.onNameSpan(start, width)
    }
}
